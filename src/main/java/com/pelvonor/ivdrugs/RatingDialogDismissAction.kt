/*
 * Dismisses the rating prompt by clearing both the caller's dialog flag and the view model's
 * prompt flag.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

private class RatingDialogDismissAction(
    private val mainViewModel: MainViewModel,
    private val showRatingDialog: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showRatingDialog.value = false
        mainViewModel.showRatingPrompt.value = false
    }
}
