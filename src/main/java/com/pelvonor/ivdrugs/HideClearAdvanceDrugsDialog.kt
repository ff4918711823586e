/*
 * Callable that hides the clear advance drugs dialog by setting its state to false.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

class HideClearAdvanceDrugsDialog(private val showClearAdvanceDrugsDialog: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        showClearAdvanceDrugsDialog.value = false
    }

}
