package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

/**
 * Closes the AI dialog opened by AiRequestAction.
 */
internal class HideAiDialogAction(private val showAiDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowAiDialog(showAiDialog, false)
    }
}
