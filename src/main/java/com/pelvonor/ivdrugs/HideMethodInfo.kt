/*
 * Sets the shared showMethodInfoDelegate flag to false; calling it again changes nothing.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class HideMethodInfo(
    private val showMethodInfoDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMethodInfoDelegate.value = false
    }
}
