/*
 * Returns a no-argument callback that passes the captured drug to onToggleFavorite.
 */
package com.pelvonor.ivdrugs

internal fun toggleFavoriteAction(
    onToggleFavorite: (AdvanceDrug) -> Unit,
    drug: AdvanceDrug
) = { onToggleFavorite(drug) }
