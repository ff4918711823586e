/*
 * Serves as the selection callback for the rate-unit picker. It turns the chosen label into its
 * position in rateUnits, stores that index in the shared rateUnit state, and then reruns calcRate
 * with every state holder it received. rateUnits is a plain list, while every other constructor
 * parameter is a caller-owned state holder shared with sibling lambdas.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Stores the index of the chosen rate unit and recalculates the rate.
internal class AdvanceViewRateUnitLambda(
    private val rateUnit: MutableIntState,
    private val rateUnits: List<String>,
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
    private val bodyWeightIsKg: MutableState<Boolean>,
    private val stockConcentration: MutableDoubleState,
    private val drugUnit: MutableIntState,
    private val stockConcentrationPercent: MutableDoubleState,
    private val desiredConcentrationUnit: MutableIntState,
    private val invalidInput: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * selectedRateUnit is compared against the entries of rateUnits by string equality, so it must
     * match an entry exactly.
     */
    override fun invoke(selectedRateUnit: String) {
        // indexOf returns the first matching position, so for rateUnits ["x", "y"], choosing "y"
        // stores 1. A label not in the list stores -1, which is passed on to calcRate unchanged.
        rateUnit.intValue = rateUnits.indexOf(selectedRateUnit)
        // The index is stored before this call, so calcRate reads the new unit. Argument order
        // must follow calcRate's parameters, because same-typed holders can be swapped without a
        // compile error.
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
