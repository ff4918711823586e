/*
 * Returns a callback that stores the passed boolean in the favorite state.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal fun addDrugSheetSetFavorite(
    favoriteState: MutableState<Boolean>
) = { value: Boolean ->
    favoriteState.value = value
}
