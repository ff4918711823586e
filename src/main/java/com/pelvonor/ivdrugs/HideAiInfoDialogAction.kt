/*
 * Closes the AI info dialog by setting its shared visibility flag to false.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class HideAiInfoDialogAction(private val showAiInfoDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowAiInfoDialog(showAiInfoDialog, false)
    }
}
