package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

/**
 * Closes the AI dialog opened by AiRequestAction.
 * Implements () -> Unit so an instance can be passed wherever a plain lambda is expected.
 */
internal class HideAiDialogAction(private val showAiDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowAiDialog(showAiDialog, false)
    }
}
