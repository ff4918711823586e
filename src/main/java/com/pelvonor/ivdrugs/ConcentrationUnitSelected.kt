/*
 * A callback object, usable wherever a (String) -> Unit is expected, that turns a chosen
 * concentration-unit label into its position in concentrationUnits and then hands every held state
 * holder to calcRate. It keeps no values of its own, only references to Compose state objects
 * shared with whoever built it, so writes made here or inside calcRate reach every reader of those
 * states. The index is written before calcRate is called, so calcRate gets a holder that already
 * has the new selection.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Stores the chosen concentration unit as its index and recalculates the rate.
internal class ConcentrationUnitSelected(
    private val concentrationUnits: List<String>,
    private val desiredConcentrationUnitDelegate: MutableIntState,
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
    private val doseUnitDelegate: MutableState<String>,
    private val shareDeepLinkDelegate: MutableState<String>,
    private val needStockFluidVolumeTextDelegate: MutableState<String>,
    private val needDiluteFluidVolumeTextDelegate: MutableState<String>,
    private val showLowFlowWarningDelegate: MutableState<Boolean>,
    private val bodyWeightIsKgDelegate: MutableState<Boolean>,
    private val stockConcentrationDelegate: MutableDoubleState,
    private val drugUnitDelegate: MutableIntState,
    private val stockConcentrationPercentDelegate: MutableDoubleState,
    private val invalidInputDelegate: MutableState<Boolean>,
) : (String) -> Unit {
    // The label must equal an entry of concentrationUnits exactly, since indexOf matches by
    // equality.
    override fun invoke(selectedUnit: String) {
        // With three labels and the second one chosen, this stores 1. A label that is not in the
        // list stores -1, and duplicate labels resolve to the first match.
        desiredConcentrationUnitDelegate.intValue = concentrationUnits.indexOf(selectedUnit)
        // All twenty-three holders are passed by position, so their order must track calcRate's
        // parameters. Swapping two MutableState<String> arguments would still compile but would
        // feed the wrong fields.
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
