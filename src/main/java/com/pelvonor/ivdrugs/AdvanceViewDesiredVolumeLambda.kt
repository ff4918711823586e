/*
 * Acts as the text-change callback for the desired-volume field. As a (String) -> Unit, it first
 * stores the new text, then reruns calcRate with every state holder it was built with. All inputs,
 * and the holders for the deep link, fluid volumes, low-flow warning and invalid-input flag,
 * belong to the caller and are shared with other lambdas. This class keeps no state beyond those
 * references.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Stores the entered desired volume and recalculates the rate.
internal class AdvanceViewDesiredVolumeLambda(
    private val desiredVolumeText: MutableState<String>,
    private val rateUnit: MutableIntState,
    private val dropFactor: MutableIntState,
    private val drugAmountText: MutableState<String>,
    private val volumeText: MutableState<String>,
    private val desiredCalculationMethod: MutableIntState,
    private val weightText: MutableState<String>,
    private val desiredWeightDoseText: MutableState<String>,
    private val desiredConcentrationText: MutableState<String>,
    private val desiredDrugAmountText: MutableState<String>,
    private val doseText: MutableState<String>,
    private val infusionRateText: MutableState<String>,
    private val doseUnit: MutableState<String>,
    private val shareDeepLink: MutableState<String>,
    private val needStockFluidVolumeText: MutableState<String>,
    private val needDiluteFluidVolumeText: MutableState<String>,
    private val showLowFlowWarning: MutableState<Boolean>,
    private val bodyWeightIsKg: MutableState<Boolean>,
    private val stockConcentration: MutableDoubleState,
    private val drugUnit: MutableIntState,
    private val stockConcentrationPercent: MutableDoubleState,
    private val desiredConcentrationUnit: MutableIntState,
    private val invalidInput: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * The argument is raw field text, neither parsed nor checked here, so any string, including an
     * empty one, is stored as is.
     */
    override fun invoke(it: String) {
        // This write must come before calcRate, which receives the desiredVolumeText holder itself
        // and would otherwise read the previous text.
        desiredVolumeText.value = it
        // The arguments are positional and many share the type MutableState<String>. Swapping two
        // of them still compiles but feeds calcRate the wrong field, so the order must match
        // calcRate's parameter list.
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
            invalidInput,
        )
    }
}
