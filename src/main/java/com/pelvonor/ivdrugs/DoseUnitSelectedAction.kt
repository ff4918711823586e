/*
 * Stores a newly picked dose unit and reruns calcRate over the whole calculator state, so results
 * depending on the unit are recomputed right away. The class only holds references to shared
 * Compose state holders. calcRate receives the input holders and the result holders (rate, share
 * link, stock and diluent volumes, low-flow and invalid-input flags) in one call.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Implements (String) -> Unit so an instance can be passed wherever a callback taking the selected
 * unit is expected.
 */
internal class DoseUnitSelectedAction(
    private val doseUnit: MutableState<String>,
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
    private val shareDeepLink: MutableState<String>,
    private val needStockFluidVolumeText: MutableState<String>,
    private val needDiluteFluidVolumeText: MutableState<String>,
    private val showLowFlowWarning: MutableState<Boolean>,
    private val bodyWeightIsKg: MutableState<Boolean>,
    private val stockConcentration: MutableDoubleState,
    private val drugUnit: MutableIntState,
    private val stockConcentrationPercent: MutableDoubleState,
    private val desiredConcentrationUnit: MutableIntState,
    private val invalidInput: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(selectedDoseUnit: String) {
        // Written first so that calcRate, which is given this same holder, computes with the new
        // unit.
        setDoseUnit(doseUnit, selectedDoseUnit)
        // Several parameter names differ from the field names. requiredVolume takes
        // needStockFluidVolumeText, differenceText takes needDiluteFluidVolumeText, lowFlowRate
        // takes showLowFlowWarning and differenceNegative takes invalidInput; keep these pairings
        // when editing.
        calcRate(
            rateUnit = rateUnit,
            dropFactor = dropFactor,
            drugAmount = drugAmountText,
            volume = volumeText,
            calcMethod = desiredCalculationMethod,
            weight = weightText,
            desiredWeightDose = desiredWeightDoseText,
            desiredConcentration = desiredConcentrationText,
            desiredDrugAmount = desiredDrugAmountText,
            desiredVolume = desiredVolumeText,
            dose = doseText,
            infusionRate = infusionRateText,
            doseUnit = doseUnit,
            shareLink = shareDeepLink,
            requiredVolume = needStockFluidVolumeText,
            differenceText = needDiluteFluidVolumeText,
            lowFlowRate = showLowFlowWarning,
            isKg = bodyWeightIsKg,
            stockConcentration = stockConcentration,
            drugUnit = drugUnit,
            stockConcentrationPercent = stockConcentrationPercent,
            desiredConcentrationUnit = desiredConcentrationUnit,
            differenceNegative = invalidInput
        )
    }
}
