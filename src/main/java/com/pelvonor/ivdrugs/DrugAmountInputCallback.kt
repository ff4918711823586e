/*
 * Text-change callback that stores each new drug amount string in the given state as typed, with
 * no parsing.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class DrugAmountInputCallback(
    private val drugAmountTextState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        drugAmountTextState.value = value
    }
}
