/*
 * Returns a callback that flips the favorite state each time it runs.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal fun addDrugSheetToggleFavorite(
    favoriteState: MutableState<Boolean>
) = { favoriteState.value = !favoriteState.value }
