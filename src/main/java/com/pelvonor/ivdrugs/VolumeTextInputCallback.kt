/*
 * Callback that stores each edited volume text in the given state as typed, with no parsing.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class VolumeTextInputCallback(
    private val volumeTextState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        volumeTextState.value = value
    }
}
