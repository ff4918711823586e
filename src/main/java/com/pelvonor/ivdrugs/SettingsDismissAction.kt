/*
 * Hides settings by setting the shared showingSettings flag to false.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class SettingsDismissAction(
    private val showingSettings: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showingSettings.value = false
    }
}
