package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

/**
 * Implements () -> Unit so an instance can be passed wherever a plain lambda is expected.
 */
class HideAiDialogAction2(
    private val showAiDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAiDialog.value = false
    }
}
