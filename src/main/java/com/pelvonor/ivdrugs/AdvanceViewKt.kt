package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private fun readWeight(state: MutableState<String>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDrugAmount(state: MutableState<String>) = state.value

private fun readDrugUnit(state: MutableIntState) = state.intValue

private fun readVolume(state: MutableState<String>) = state.value

private fun readStockConcentration(state: MutableDoubleState) = state.doubleValue

private fun readDoseValue(state: MutableDoubleState) = state.doubleValue

private fun readDesiredWeightDose(state: MutableState<String>) = state.value

private fun readDesiredVolume(state: MutableState<String>) = state.value

private fun readDesiredConcentration(state: MutableState<String>) = state.value

private fun readDesiredConcentrationUnit(state: MutableIntState) = state.intValue

private fun readDesiredDrugAmount(state: MutableState<String>) = state.value

private fun readResult(state: MutableState<String>) = state.value

private fun readDrugTotal(state: MutableState<String>) = state.value

private fun readDose(state: MutableState<String>) = state.value

private fun readDoseUnit(state: MutableState<String>) = state.value

private fun readInfusionRate(state: MutableState<String>) = state.value

private fun readRateUnitText(state: MutableState<String>) = state.value

private fun readDrug(state: MutableState<AdvanceDrug?>) = state.value

private fun readSelectedDrug(state: MutableState<AdvanceDrug?>) = state.value

private fun readFloat(state: MutableFloatState) = state.floatValue

private fun readCalculationMethod(state: MutableIntState) = state.intValue

private fun readShowDialog(state: MutableState<Boolean>) = state.value

private fun writeShowDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowSheet(state: MutableState<Boolean>) = state.value

private fun writeShowSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTabIndex(state: MutableIntState) = state.intValue

private fun readShowMenu(state: MutableState<Boolean>) = state.value

private fun writeShowMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowInfo(state: MutableState<Boolean>) = state.value

private fun writeShowInfo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShareLink(state: MutableState<String>) = state.value

private fun readShowConfirm(state: MutableState<Boolean>) = state.value

private fun writeShowConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTitle(state: MutableState<String>) = state.value

private fun readShowPicker(state: MutableState<Boolean>) = state.value

private fun writeShowPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeShowHelp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowHelp(state: MutableState<Boolean>) = state.value

private fun readSelectedIndex(state: MutableIntState) = state.intValue

private fun readShowError(state: MutableState<Boolean>) = state.value

private fun writeShowError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Orders the saved drugs by name, then by reference
private fun sortMyDrugs(list: SnapshotStateList<AdvanceDrug>) {
    list.sortWith(compareBy<AdvanceDrug>({ it.name }, { it.reference }))
}

/**
 * Clears only the inputs and results that belong to a calculation method. The drug amount, volume,
 * drug unit, stock concentration and selected drug are kept, so the stock solution survives a
 * switch of method.
 */
private fun resetWhenChangeCalcMethod(
    rateUnitState: MutableIntState,
    desiredWeightDoseState: MutableState<String>,
    desiredVolumeState: MutableState<String>,
    desiredConcentrationState: MutableState<String>,
    desiredDrugAmountState: MutableState<String>,
    resultState: MutableState<String>,
    drugTotalState: MutableState<String>,
    doseState: MutableState<String>,
    infusionRateState: MutableState<String>,
    desiredConcentrationUnitState: MutableIntState,
    doseUnitState: MutableState<String>,
) {
    writeDesiredWeightDose(desiredWeightDoseState, "")
    writeDesiredVolume(desiredVolumeState, "")
    writeDesiredConcentration(desiredConcentrationState, "")
    writeDesiredDrugAmount(desiredDrugAmountState, "")
    writeResult(resultState, "")
    writeDrugTotal(drugTotalState, "")
    writeDose(doseState, "")
    writeInfusionRate(infusionRateState, "")
    writeDesiredConcentrationUnit(desiredConcentrationUnitState, 0)
    // The dose unit returns to "mg/hr" and the rate unit to index 0, matching the values written
    // by reset.
    writeDoseUnit(doseUnitState, "mg/hr")
    rateUnitState.intValue = 0
}

/**
 * Returns every field to its starting value, including the stock inputs and the selected drug.
 */
private fun reset(
    rateUnitState: MutableIntState,
    drugAmountState: MutableState<String>,
    volumeState: MutableState<String>,
    stockConcentrationState: MutableDoubleState,
    doseValueState: MutableDoubleState,
    calculationMethodState: MutableIntState,
    desiredWeightDoseState: MutableState<String>,
    desiredVolumeState: MutableState<String>,
    desiredConcentrationState: MutableState<String>,
    desiredDrugAmountState: MutableState<String>,
    resultState: MutableState<String>,
    drugTotalState: MutableState<String>,
    doseState: MutableState<String>,
    infusionRateState: MutableState<String>,
    drugUnitIndexState: MutableIntState,
    desiredConcentrationUnitState: MutableIntState,
    doseUnitState: MutableState<String>,
    selectedDrugState: MutableState<AdvanceDrug?>,
) {
    writeDrugAmount(drugAmountState, "")
    writeVolume(volumeState, "")
    writeStockConcentration(stockConcentrationState, 0.toDouble())
    writeDoseValue(doseValueState, 0.toDouble())
    // The calculation method resets to 1, not 0. Method 1 is the first value handled by
    // checkInputComplete.
    writeCalculationMethod(calculationMethodState, 1)
    writeDesiredWeightDose(desiredWeightDoseState, "")
    writeDesiredVolume(desiredVolumeState, "")
    writeDesiredConcentration(desiredConcentrationState, "")
    writeDesiredDrugAmount(desiredDrugAmountState, "")
    writeResult(resultState, "")
    writeDrugTotal(drugTotalState, "")
    writeDose(doseState, "")
    writeInfusionRate(infusionRateState, "")
    writeDrugUnit(drugUnitIndexState, 0)
    writeDesiredConcentrationUnit(desiredConcentrationUnitState, 0)
    writeDoseUnit(doseUnitState, "mg/hr")
    rateUnitState.intValue = 0
    writeSelectedDrug(selectedDrugState, null)
}

/**
 * Recomputes the stock concentration and the converted dose value from the drug amount and volume
 * text. If either field does not parse, it returns before writing, so both states keep their
 * previous values.
 */
private fun calculateStockConcentration(
    drugAmountState: MutableState<String>,
    volumeState: MutableState<String>,
    stockConcentrationState: MutableDoubleState,
    drugUnitIndexState: MutableIntState,
    doseValueState: MutableDoubleState
) {
    val drugAmount = readDrugAmount(drugAmountState).toClinicalDoubleOrNull() ?: return
    val volume = readVolume(volumeState).toClinicalDoubleOrNull() ?: return
    // A zero or negative volume stores 0.0 instead of dividing. For example, 500 over 250 gives
    // 2.0.
    writeStockConcentration(
        stockConcentrationState,
        if (volume > 0.0) drugAmount / volume else 0.0
    )

    // Convert the stock concentration according to the selected drug unit
    val newDoseValue = when (readDrugUnit(drugUnitIndexState)) {
        // The factor depends on the drug unit index: 0 divides by 10, 1 multiplies by 100, 2
        // divides by 10000. With a stock of 2.0, these give 0.2, 200.0 and 0.0002. Any other index
        // gives 0.0.
        0 -> readStockConcentration(stockConcentrationState) / 10
        1 -> readStockConcentration(stockConcentrationState) * 100
        2 -> readStockConcentration(stockConcentrationState) / 10000
        else -> 0.0
    }
    
    writeDoseValue(doseValueState, newDoseValue)
}

/**
 * Builds the share link as percent-encoded JSON in the query string, where %7B and %7D are the
 * braces and %22 is a double quote. Each empty numeric field is written as 0 so the value stays a
 * valid JSON number. Field text is inserted unescaped, and only doseUnit is quoted as a string.
 * Name and reference are always sent empty, and tab is always "advance".
 */
private fun updateShareLink(
    rateUnitState: MutableIntState,
    dropFactorState: MutableIntState,
    drugAmountState: MutableState<String>,
    volumeState: MutableState<String>,
    drugUnitIndexState: MutableIntState,
    desiredWeightDoseState: MutableState<String>,
    desiredVolumeState: MutableState<String>,
    desiredConcentrationState: MutableState<String>,
    desiredDrugAmountState: MutableState<String>,
    desiredConcentrationUnitState: MutableIntState,
    calculationMethodState: MutableIntState,
    doseState: MutableState<String>,
    doseUnitState: MutableState<String>,
    infusionRateState: MutableState<String>,
    shareLinkState: MutableState<String>
) {
    // Construct the final URL with the encoded JSON string
    val url = "https://ivdrugs.example/load?data=" +
            "%7B%22drugAmount%22:${drugAmountState.value.ifEmpty { "0" }}" +
            ",%22volume%22:${volumeState.value.ifEmpty { "0" }}" +
            ",%22drugUnit%22:${drugUnitIndexState.intValue}" +
            ",%22desiredWeightDose%22:${desiredWeightDoseState.value.ifEmpty { "0" }}" +
            ",%22desiredVolume%22:${desiredVolumeState.value.ifEmpty { "0" }}" +
            ",%22desiredConcentration%22:${desiredConcentrationState.value.ifEmpty { "0" }}" +
            ",%22desiredDrugAmount%22:${desiredDrugAmountState.value.ifEmpty { "0" }}" +
            ",%22desiredConcentrationUnit%22:${desiredConcentrationUnitState.intValue}" +
            ",%22desiredCalculationMethod%22:${calculationMethodState.intValue}" +
            ",%22dose%22:${doseState.value.ifEmpty { "0" }}" +
            ",%22doseUnit%22:%22${doseUnitState.value}%22" +
            ",%22infusionRate%22:${infusionRateState.value.ifEmpty { "0" }}" +
            ",%22rateUnit%22:${rateUnitState.intValue}" +
            ",%22dropFactor%22:${dropFactorState.intValue}" +
            ",%22name%22:%22%22,%22reference%22:%22%22%7D" +
            "&tab=advance"

    writeShareLink(shareLinkState, url)
}

/**
 * Returns true only when every input needed by the current calculation method is a positive
 * clinical value.
 */
private fun checkInputComplete(
    drugAmountState: MutableState<String>,
    volumeState: MutableState<String>,
    calculationMethodState: MutableIntState,
    weightState: MutableState<String>,
    desiredWeightDoseState: MutableState<String>,
    desiredConcentrationState: MutableState<String>,
    desiredDrugAmountState: MutableState<String>,
    desiredVolumeState: MutableState<String>,
    doseState: MutableState<String>,
    infusionRateState: MutableState<String>,
    doseUnitState: MutableState<String>
): Boolean {
    // Drug amount and volume are required for every method, so their check runs before the method
    // switch.
    if (!readDrugAmount(drugAmountState).isPositiveClinicalValue() ||
        !readVolume(volumeState).isPositiveClinicalValue()) {
        return false
    }

    // A method value other than 1, 2 or 3 passes with only the drug amount and volume checks.
    when (readCalculationMethod(calculationMethodState)) {
        1 -> {
            // Method 1 needs weight, desired weight dose and desired concentration.
            if (!readWeight(weightState).isPositiveClinicalValue() ||
                !readDesiredWeightDose(desiredWeightDoseState).isPositiveClinicalValue() ||
                !readDesiredConcentration(desiredConcentrationState).isPositiveClinicalValue()) {
                return false
            }
        }
        2 -> {
            // Method 2 needs desired drug amount and desired concentration, but not weight.
            if (!readDesiredDrugAmount(desiredDrugAmountState).isPositiveClinicalValue() ||
                !readDesiredConcentration(desiredConcentrationState).isPositiveClinicalValue()) {
                return false
            }
        }
        3 -> {
            // Method 3 needs desired volume, dose and infusion rate.
            if (!readDesiredVolume(desiredVolumeState).isPositiveClinicalValue() ||
                !readDose(doseState).isPositiveClinicalValue() ||
                !readInfusionRate(infusionRateState).isPositiveClinicalValue()) {
                return false
            }
            // Weight is required only for a per-kilogram dose unit. For example, a unit containing
            // "/kg/" such as "mg/kg/hr" needs weight, while "mg/hr" does not.
            if (readDoseUnit(doseUnitState).contains("/kg/") &&
                !readWeight(weightState).isPositiveClinicalValue()) {
                return false
            }
        }
    }
    return true
}
