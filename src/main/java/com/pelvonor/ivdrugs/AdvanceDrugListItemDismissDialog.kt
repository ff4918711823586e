/*
 * Returns a callback that hides the delete dialog by setting its state to false.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal fun dismissDeleteDialogAction(
    showDeleteDialogState: MutableState<Boolean>
) = { showDeleteDialogState.value = false }
