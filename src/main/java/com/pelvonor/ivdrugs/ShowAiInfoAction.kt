/*
 * Opens the AI info dialog by setting the shared visibility flag that HideAiInfoDialogAction
 * clears.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class ShowAiInfoAction(private val showAiInfoDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowAiInfoDialog(showAiInfoDialog, true)
    }
}
