/*
 * Returns a no-argument callback that passes the captured drug to onClick.
 */
package com.pelvonor.ivdrugs

internal fun itemClickAction(
    onClick: (AdvanceDrug) -> Unit,
    drug: AdvanceDrug
) = { onClick(drug) }
