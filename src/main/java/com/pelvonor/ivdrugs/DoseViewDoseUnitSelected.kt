/*
 * Callback for a dose unit choice. It stores the chosen unit in the shared dose-unit state and
 * then reruns calcRate with every state it holds. The instance keeps no values of its own: all
 * twelve fields are references to state shared with the caller.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DoseViewDoseUnitSelected(
    private val doseUnitDelegate: MutableState<String>,
    private val rateUnit: MutableIntState,
    private val dropFactor: MutableIntState,
    private val drugAmountTextDelegate: MutableState<String>,
    private val volumeTextDelegate: MutableState<String>,
    private val doseTextDelegate: MutableState<String>,
    private val weightTextDelegate: MutableState<String>,
    private val bodyWeightIsKgDelegate: MutableState<Boolean>,
    private val drugUnitDelegate: MutableIntState,
    private val infusionRateTextDelegate: MutableState<String>,
    private val showLowFlowWarningDelegate: MutableState<Boolean>,
    private val shareDeepLinkDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(selectedDoseUnit: String) {
        setDoseUnit(doseUnitDelegate, selectedDoseUnit)
        // calcRate is called after setDoseUnit and gets the same doseUnitDelegate, so the state it
        // is handed already holds the new unit; swapping the two calls would hand it the old one.
        calcRate(
            rateUnit = rateUnit,
            dropFactor = dropFactor,
            doseUnit = doseUnitDelegate,
            drugAmountText = drugAmountTextDelegate,
            volumeText = volumeTextDelegate,
            doseText = doseTextDelegate,
            weightText = weightTextDelegate,
            bodyWeightIsKg = bodyWeightIsKgDelegate,
            drugUnit = drugUnitDelegate,
            infusionRateText = infusionRateTextDelegate,
            showLowFlowWarning = showLowFlowWarningDelegate,
            shareDeepLink = shareDeepLinkDelegate
        )
    }
}
