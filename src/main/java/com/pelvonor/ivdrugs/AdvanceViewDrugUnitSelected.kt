/*
 * Responds to a pick in the drug-unit list by mapping the chosen label to its index in drugUnits,
 * then keeping the desired concentration unit and the dose unit consistent with that index. Index
 * 3 is handled apart from the others: it forces desiredConcentrationUnit to 3 and takes its dose
 * unit from doseUnits[1], while the other indices use doseUnits[0]. It then calls
 * calculateStockConcentration and afterwards calcRate with the shared state holders, so both
 * receive the new drugUnit.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Change Drug Concentration Unit
 */
internal class AdvanceViewDrugUnitSelected(
    private val drugUnits: List<String>,
    private val doseUnits: List<List<String>>,
    private val drugUnit: MutableIntState,
    private val desiredConcentrationUnit: MutableIntState,
    private val doseUnit: MutableState<String>,
    private val drugAmountText: MutableState<String>,
    private val volumeText: MutableState<String>,
    private val stockConcentration: MutableDoubleState,
    private val stockConcentrationPercent: MutableDoubleState,
    private val rateUnit: MutableIntState,
    private val dropFactor: MutableIntState,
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
    private val invalidInput: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(selectedUnit: String) {
        // The previous index is kept so that the dose unit is reset only when the selection
        // crosses into or out of index 3.
        val old = drugUnit.intValue

        // indexOf gives -1 for a label missing from drugUnits, and -1 falls into the non-3
        // branches below.
        drugUnit.intValue = drugUnits.indexOf(selectedUnit)

        // Unit index 3 uses its own concentration unit and the second set of dose units
        if (drugUnit.intValue == 3) {
            desiredConcentrationUnit.intValue = 3
        } else if (desiredConcentrationUnit.intValue == 3) {
            // Leaving index 3 copies the new drug index, so a switch from 3 to 1 sets
            // desiredConcentrationUnit to 1. When desiredConcentrationUnit is not 3, it keeps
            // whatever value it had.
            desiredConcentrationUnit.intValue = drugUnit.intValue
        }

        if (drugUnit.intValue == 3 && old != 3) {
            // This runs only on entering index 3, for example going from 0 to 3. Reselecting 3
            // therefore keeps a dose unit already chosen.
            doseUnit.value = doseUnits[1][0]
        } else if (old == 3 && drugUnit.intValue != 3) {
            // Leaving 3, for example going from 3 to 2, returns to the first entry of
            // doseUnits[0]. A move between two non-3 units, such as 0 to 2, leaves doseUnit alone.
            doseUnit.value = doseUnits[0][0]
        }
        // This call comes before calcRate so that the stock concentration holders it is given
        // reflect the new drugUnit by the time calcRate receives them.
        calculateStockConcentration(
            drugAmountText,
            volumeText,
            stockConcentration,
            drugUnit,
            stockConcentrationPercent
        )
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
