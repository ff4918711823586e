/*
 * Wraps the advanced view's input-completeness check in a no-argument callback, so it can be
 * passed wherever a () -> Unit is expected. It holds the caller's shared Compose state holders and
 * reads their current values only when invoked. The only write it makes is setting
 * calculationComplete to true.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Marks the calculation as complete once all required inputs are filled in.
internal class AdvanceViewCalculationCompleteLambda(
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
    private val calculationComplete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The state holders themselves are passed, not their values, so the check sees whatever
        // the fields contain at the moment of the call.
        if (checkInputComplete(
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
            )
        ) {
            // This class never sets the flag back to false, so later incomplete input leaves it
            // true.
            calculationComplete.value = true
        }
    }
}
