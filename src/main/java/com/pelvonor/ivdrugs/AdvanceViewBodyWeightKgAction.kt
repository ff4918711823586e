/*
 * Handles the choice of kilograms as the body-weight unit, as a no-argument function object that
 * fits anywhere a () -> Unit callback is expected. It holds the shared state holders that calcRate
 * takes. On invoke it sets bodyWeightIsKg to true, stores the choice through preferencesManager,
 * then hands every holder to calcRate. The flag is written before the call, so calcRate receives
 * the new unit.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Switch to kg.
 */
internal class AdvanceViewBodyWeightKgAction(
    private val preferencesManager: PreferencesManager,
    private val bodyWeightIsKg: MutableState<Boolean>,
    private val rateUnit: MutableIntState,
    private val dropFactor: MutableIntState,
    private val drugAmountText: MutableState<String>,
    private val volumeText: MutableState<String>,
    private val desiredCalculationMethod: MutableIntState,
    private val weightText: MutableState<String>,
    private val desiredWeightDoseText: MutableState<String>,
    private val desiredConcentrationText: MutableState<String>,
    private val desiredDrugAmountText: MutableState<String>,
    private val desiredVolumeText: MutableState<String>,
    private val doseText: MutableState<String>,
    private val infusionRateText: MutableState<String>,
    private val doseUnit: MutableState<String>,
    private val shareDeepLink: MutableState<String>,
    private val needStockFluidVolumeText: MutableState<String>,
    private val needDiluteFluidVolumeText: MutableState<String>,
    private val showLowFlowWarning: MutableState<Boolean>,
    private val stockConcentration: MutableDoubleState,
    private val drugUnit: MutableIntState,
    private val stockConcentrationPercent: MutableDoubleState,
    private val desiredConcentrationUnit: MutableIntState,
    private val invalidInput: MutableState<Boolean>
) : () -> Unit {
    /**
     * Invoking it when kilograms are already chosen still saves and recomputes, because nothing
     * checks the previous value.
     */
    override fun invoke() {
        bodyWeightIsKg.value = true
        // The choice is stored under the key bodyWeightIsKg, the same key the lb action writes
        // false to, so the last choice made wins when it is read back.
        preferencesManager.saveBoolean("bodyWeightIsKg", true)
        // The holders go in calcRate's parameter order, exactly as the constructor received them.
        // Anything calcRate writes therefore lands in state shared with the rest of the screen.
        calcRate(
            rateUnit,
            dropFactor,
            drugAmountText,
            volumeText,
            desiredCalculationMethod,
            weightText,
            desiredWeightDoseText,
            desiredConcentrationText,
            desiredDrugAmountText,
            desiredVolumeText,
            doseText,
            infusionRateText,
            doseUnit,
            shareDeepLink,
            needStockFluidVolumeText,
            needDiluteFluidVolumeText,
            showLowFlowWarning,
            bodyWeightIsKg,
            stockConcentration,
            drugUnit,
            stockConcentrationPercent,
            desiredConcentrationUnit,
            invalidInput
        )
    }
}
