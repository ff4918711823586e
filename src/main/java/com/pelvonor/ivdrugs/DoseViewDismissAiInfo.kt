/*
 * Wraps the shared dialog flag as a no-argument callback that passes false to setShowAiInfoDialog
 * for the AI info dialog.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class DoseViewDismissAiInfo(
    private val showAiInfoDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowAiInfoDialog(showAiInfoDialogDelegate, false)
    }
}
