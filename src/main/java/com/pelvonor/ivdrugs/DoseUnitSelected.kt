/*
 * A (String) -> Unit callback that records the chosen dose-unit label as-is in doseUnitDelegate
 * and then passes that holder, with every other shared state holder it was built with, to
 * calcRate. Unlike the concentration-unit handler, it stores the text itself rather than a list
 * index. The write comes first so that calcRate receives the holder already carrying the new unit.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Stores the chosen dose unit and recalculates the rate.
internal class DoseUnitSelected(
    private val doseUnitDelegate: MutableState<String>,
    private val rateUnit: MutableIntState,
    private val dropFactor: MutableIntState,
    private val drugAmountTextDelegate: MutableState<String>,
    private val volumeTextDelegate: MutableState<String>,
    private val desiredCalculationMethodDelegate: MutableIntState,
    private val weightTextDelegate: MutableState<String>,
    private val desiredWeightDoseTextDelegate: MutableState<String>,
    private val desiredConcentrationTextDelegate: MutableState<String>,
    private val desiredDrugAmountTextDelegate: MutableState<String>,
    private val desiredVolumeTextDelegate: MutableState<String>,
    private val doseTextDelegate: MutableState<String>,
    private val infusionRateTextDelegate: MutableState<String>,
    private val shareDeepLinkDelegate: MutableState<String>,
    private val needStockFluidVolumeTextDelegate: MutableState<String>,
    private val needDiluteFluidVolumeTextDelegate: MutableState<String>,
    private val showLowFlowWarningDelegate: MutableState<Boolean>,
    private val bodyWeightIsKgDelegate: MutableState<Boolean>,
    private val stockConcentrationDelegate: MutableDoubleState,
    private val drugUnitDelegate: MutableIntState,
    private val stockConcentrationPercentDelegate: MutableDoubleState,
    private val desiredConcentrationUnitDelegate: MutableIntState,
    private val invalidInputDelegate: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * Any string is accepted, because no check is made against a set of known units.
     */
    override fun invoke(selectedDoseUnit: String) {
        // Writing a Compose MutableState notifies every composable reading doseUnitDelegate, so
        // the shown unit updates whatever calcRate does.
        doseUnitDelegate.value = selectedDoseUnit
        // The arguments use the same positional order as the concentration-unit handler. Here
        // doseUnitDelegate goes thirteenth, after infusionRateTextDelegate, and the order must
        // keep matching calcRate's parameter list.
        calcRate(
            rateUnit,
            dropFactor,
            drugAmountTextDelegate,
            volumeTextDelegate,
            desiredCalculationMethodDelegate,
            weightTextDelegate,
            desiredWeightDoseTextDelegate,
            desiredConcentrationTextDelegate,
            desiredDrugAmountTextDelegate,
            desiredVolumeTextDelegate,
            doseTextDelegate,
            infusionRateTextDelegate,
            doseUnitDelegate,
            shareDeepLinkDelegate,
            needStockFluidVolumeTextDelegate,
            needDiluteFluidVolumeTextDelegate,
            showLowFlowWarningDelegate,
            bodyWeightIsKgDelegate,
            stockConcentrationDelegate,
            drugUnitDelegate,
            stockConcentrationPercentDelegate,
            desiredConcentrationUnitDelegate,
            invalidInputDelegate
        )
    }
}
