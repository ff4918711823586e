/*
 * Applies a drug unit chosen by its label. It swaps the dose unit when the choice crosses into or
 * out of index 3, stores the new index, then recomputes the stock concentration and the infusion
 * rate from the shared state objects.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SelectDrugUnitHandler(
    private val drugUnits: List<String>,
    private val doseUnits: List<List<String>>,
    private val drugUnit: MutableIntState,
    private val doseUnit: MutableState<String>,
    private val drugAmountText: MutableState<String>,
    private val volumeText: MutableState<String>,
    private val stockConcentration: MutableState<Double>,
    private val stockConcentrationPercent: MutableState<Double>,
    private val rateUnit: MutableIntState,
    private val dropFactor: MutableIntState,
    private val doseText: MutableState<String>,
    private val weightText: MutableState<String>,
    private val bodyWeightIsKg: MutableState<Boolean>,
    private val infusionRateText: MutableState<String>,
    private val showLowFlowWarning: MutableState<Boolean>,
    private val shareDeepLink: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(selectedUnit: String) {
        // These checks compare against the old drugUnit, so they must run before it is
        // overwritten. For example, going from index 0 to drugUnits[3] sets doseUnit to
        // doseUnits[1][0]. Going from 3 back to 0 sets doseUnits[0][1]. Moving between two non-3
        // units leaves doseUnit unchanged.
        if (selectedUnit == drugUnits[3] && drugUnit.intValue != 3) {
            doseUnit.value = this.doseUnits[1][0]
        } else if (drugUnit.intValue == 3 && selectedUnit != drugUnits[3]) {
            doseUnit.value = this.doseUnits[0][1]
        }
        // indexOf returns -1 when selectedUnit is not in drugUnits, and that -1 is stored as is.
        drugUnit.intValue = drugUnits.indexOf(selectedUnit)
        // Runs after drugUnit is updated, so the concentration is computed with the newly chosen
        // unit.
        calculateStockConcentration(
            amount = drugAmountText,
            volume = volumeText,
            stock = stockConcentration,
            unit = drugUnit,
            result = stockConcentrationPercent
        )
        // Runs last, so the rate sees both the new drugUnit and any doseUnit swap made above.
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
