/*
 * Returns a no-argument callback that passes the captured drug to onEdit.
 */
package com.pelvonor.ivdrugs

internal fun editAction(
    onEdit: (AdvanceDrug) -> Unit,
    drug: AdvanceDrug
) = { onEdit(drug) }
