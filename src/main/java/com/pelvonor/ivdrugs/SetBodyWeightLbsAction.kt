/*
 * Switches body weight to pounds. It mirrors SetBodyWeightKgAction except that the flag and the
 * "bodyWeightIsKg" preference become false. The rate is then recomputed with the entered weight
 * unchanged, now treated as pounds.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SetBodyWeightLbsAction(
    private val preferencesManager: PreferencesManager,
    private val bodyWeightIsKg: MutableState<Boolean>,
    private val rateUnit: MutableIntState,
    private val dropFactor: MutableIntState,
    private val doseUnit: MutableState<String>,
    private val drugAmountText: MutableState<String>,
    private val volumeText: MutableState<String>,
    private val doseText: MutableState<String>,
    private val weightText: MutableState<String>,
    private val drugUnit: MutableIntState,
    private val infusionRateText: MutableState<String>,
    private val showLowFlowWarning: MutableState<Boolean>,
    private val shareDeepLink: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The flag changes before calcRate runs, because calcRate reads it through the
        // bodyWeightIsKg state passed below.
        bodyWeightIsKg.value = false
        // Persists the same key the kilogram action writes, with false.
        preferencesManager.saveBoolean("bodyWeightIsKg", false)
        // Refreshes the rate, low-flow warning and deep link so they reflect the pound setting.
        calcRate(
            rateUnit = rateUnit,
            dropFactor = dropFactor,
            doseUnit = doseUnit,
            drugAmountText = drugAmountText,
            volumeText = volumeText,
            doseText = doseText,
            weightText = weightText,
            bodyWeightIsKg = bodyWeightIsKg,
            drugUnit = drugUnit,
            infusionRateText = infusionRateText,
            showLowFlowWarning = showLowFlowWarning,
            shareDeepLink = shareDeepLink,
        )
    }
}
