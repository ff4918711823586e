/*
 * Callback that writes each edited name string into the given state as typed.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class NameInputCallback(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        nameState.value = value
    }
}
