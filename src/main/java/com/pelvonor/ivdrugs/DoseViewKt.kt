package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.comparisons.compareBy
import kotlin.text.contains
import kotlin.text.toDoubleOrNull

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDrugs(state: MutableState<List<Drug>>) = state.value

private fun readWeight(state: MutableState<String>) = state.value

private fun readAmount(state: MutableState<String>) = state.value

private fun readUnitIndex(state: MutableIntState) = state.intValue

private fun readVolume(state: MutableState<String>) = state.value

private fun readConcentration(state: MutableState<String>) = state.value

private fun readDoseUnit(state: MutableState<String>) = state.value

private fun readLabel(state: MutableState<String>) = state.value

private fun readFloat(state: MutableFloatState) = state.floatValue

private fun readDouble(state: MutableState<Double>) = state.value

private fun writeDouble(state: MutableState<Double>, value: Double) {
    state.value = value
}

private fun readDoubleB(state: MutableState<Double>) = state.value

private fun writeDoubleB(state: MutableState<Double>, value: Double) {
    state.value = value
}

private fun readDrug(state: MutableState<Drug?>) = state.value

private fun readDrugB(state: MutableState<Drug?>) = state.value

private fun readSelected(state: MutableState<String>) = state.value

private fun readKgFlag(state: MutableState<Boolean>) = state.value

private fun writeKgFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntB(state: MutableIntState) = state.intValue

private fun readFlagA(state: MutableState<Boolean>) = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>) = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextB(state: MutableState<String>) = state.value

private fun readFlagE(state: MutableState<Boolean>) = state.value

private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextC(state: MutableState<String>) = state.value

private fun readFlagF(state: MutableState<Boolean>) = state.value

private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextD(state: MutableState<String>) = state.value

private fun readFlagG(state: MutableState<Boolean>) = state.value

private fun writeFlagG(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntC(state: MutableIntState) = state.intValue

private fun readFlagH(state: MutableState<Boolean>) = state.value

private fun writeFlagH(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


fun sortMyDrugs(list: SnapshotStateList<Drug>) {
    // The list is sorted in place by name, and entries with the same name are ordered by
    // reference.
    list.sortWith(compareBy(
        { it.name },
        { it.reference }))
}

private fun isInputComplete(
    doseUnit: MutableState<String>,
    amount: MutableState<String>,
    volume: MutableState<String>,
    concentration: MutableState<String>,
    weight: MutableState<String>,
): Boolean {
    // Weight is required only when the dose unit contains "/kg/". All per-kg units have this form.
    val isPerKgDose = readDoseUnit(doseUnit).contains("/kg/")

    return isPositiveClinicalValue(readAmount(amount)) &&
        isPositiveClinicalValue(readVolume(volume)) &&
        isPositiveClinicalValue(readConcentration(concentration)) &&
        (!isPerKgDose || isPositiveClinicalValue(readWeight(weight)))
}

private fun reset(
    rateUnit: MutableIntState,
    timeBase: MutableIntState,
    doseUnit: MutableState<String>,
    amount: MutableState<String>,
    volume: MutableState<String>,
    result: MutableState<String>,
    percent: MutableFloatState,
    stock: MutableState<Double>,
    rate: MutableState<Double>,
    drug: MutableState<Drug?>,
    changed: MutableState<Boolean>
) {
    writeDoseUnit(doseUnit, "")

    writeAmount(amount, "")
    writeVolume(volume, "")

    writeResult(result, "")
    rateUnit.intValue = 0
    // This is 60 so that display mode 2 starts out equal to the hourly rate.
    timeBase.intValue = 60

    writeFloat(percent, 100f)
    writeDouble(stock, 0.0)
    writeDoubleB(rate, 0.0)

    writeDrug(drug, null)
    writeFlagB(changed, false)
}


fun calculateStockConcentration(
    amount: MutableState<String>,
    volume: MutableState<String>,
    stock: MutableState<Double>,
    unit: MutableIntState,
    result: MutableState<Double>
) {
    val doseAmount = readAmount(amount).toDoubleOrNull() ?: 0.0
    val doseVolume = readVolume(volume).toDoubleOrNull() ?: 0.0

    // A zero or unparseable volume gives stock 0 rather than a division by zero. An unparseable
    // amount counts as 0.
    if (doseVolume == 0.0) {
        writeDouble(stock, 0.0)
    } else {
        writeDouble(stock, doseAmount / doseVolume)
    }

    // Scale the stock concentration by the drug unit index
    val scaledConcentration = when (readUnitIndex(unit)) {
        // For example, amount 50 and volume 10 give stock 5. Index 0 turns that into 0.5, and
        // indices outside 0 to 2 give 0.
        0 -> readDouble(stock) / 10
        1 -> readDouble(stock) * 100
        2 -> readDouble(stock) / 10000
        else -> 0.0
    }
    writeDoubleB(result, scaledConcentration)
}

private fun updateShareLink(
    rateUnit: MutableIntState,
    concentration: MutableState<String>,
    drugUnit: MutableIntState,
    volume: MutableState<String>,
    doseUnit: MutableState<String>,
    amount: MutableState<String>,
    shareLink: MutableState<String>
) {
    // The payload is a percent-encoded JSON object. Empty numeric fields are written as 0 so the
    // numbers stay valid, and name and reference are sent empty.
    val encodedDrug = "%7B%22rateUnit%22:${rateUnit.intValue}," +
        "%22defaultDose%22:${readConcentration(concentration).ifEmpty { "0" }}," +
        "%22drugUnit%22:${readUnitIndex(drugUnit)}," +
        "%22volume%22:${readVolume(volume).ifEmpty { "0" }}," +
        "%22doseUnit%22:%22${readDoseUnit(doseUnit)}%22," +
        "%22drugAmount%22:${readAmount(amount).ifEmpty { "0" }}," +
        "%22name%22:%22%22,%22reference%22:%22%22%7D"
    writeShareLink(shareLink, "https://share.example/load?data=$encodedDrug&tab=dose")
}

fun calcRate(
    rateUnit: MutableIntState,
    timeBase: MutableIntState,
    doseUnit: MutableState<String>,
    amount: MutableState<String>,
    volume: MutableState<String>,
    concentration: MutableState<String>,
    weight: MutableState<String>,
    isKg: MutableState<Boolean>,
    drugUnit: MutableIntState,
    result: MutableState<String>,
    changed: MutableState<Boolean>,
    shareLink: MutableState<String>
) {
    if (isInputComplete(doseUnit, amount, volume, concentration, weight)) {
        var weightValue = toClinicalDoubleOrNull(readWeight(weight)) ?: 0.0
        val doseValue = toClinicalDoubleOrNull(readConcentration(concentration)) ?: 0.0
        var drugAmount = toClinicalDoubleOrNull(readAmount(amount)) ?: 0.0
        val drugVolume = toClinicalDoubleOrNull(readVolume(volume)) ?: 0.0

        // Pounds to kilograms
        if (!readKgFlag(isKg)) {
            // This is the exact pound-to-kilogram factor, so 100 lb becomes 45.359237 kg. Weight
            // only affects the /kg/ branches.
            weightValue *= 0.45359237
        }

        // The amount is rescaled by the unit index before the formulas use it. Any index other
        // than 1 or 2 leaves it unchanged.
        when (readUnitIndex(drugUnit)) {
            1 -> { drugAmount *= 1000.0 }
            2 -> { drugAmount /= 1000.0 }
        }

        val rate = when {
            // This stops a division by zero if the scaled amount ends up at zero.
            drugAmount == 0.0 -> 0.0
            readDoseUnit(doseUnit) == "mg/hr" -> {
                // Rate is dose times volume over amount, per hour. For example, 5 mg/hr with 50 mg
                // in 50 ml gives 5 ml/hr. Any dose unit not listed falls back to this same hourly
                // form without weight.
                doseValue * drugVolume / drugAmount
            }
            readDoseUnit(doseUnit) == "mg/min" -> {
                // Per-minute doses are multiplied by 60 so every branch yields an hourly rate. For
                // example, 0.1 mg/min with 50 mg in 50 ml gives 6.
                doseValue * drugVolume * 60 / drugAmount
            }
            readDoseUnit(doseUnit) == "mg/kg/hr" -> {
                doseValue * drugVolume * weightValue / drugAmount
            }
            readDoseUnit(doseUnit) == "mg/kg/min" -> {
                doseValue * drugVolume * weightValue * 60 / drugAmount
            }
            readDoseUnit(doseUnit) == "unit/hr" -> {
                doseValue * drugVolume / drugAmount
            }
            readDoseUnit(doseUnit) == "unit/min" -> {
                doseValue * drugVolume * 60 / drugAmount
            }
            readDoseUnit(doseUnit) == "unit/kg/hr" -> {
                doseValue * drugVolume * weightValue / drugAmount
            }
            readDoseUnit(doseUnit) == "unit/kg/min" -> {
                doseValue * drugVolume * weightValue * 60 / drugAmount
            }
            // 単位マイクログラム
            readDoseUnit(doseUnit) == "\u03bcg/hr" -> {
                // The µg branches match the mg branches divided by 1000, since the amount is on
                // the mg scale.
                doseValue * drugVolume / drugAmount / 1000
            }
            readDoseUnit(doseUnit) == "\u03bcg/min" -> {
                doseValue * drugVolume * 60 / drugAmount / 1000
            }
            readDoseUnit(doseUnit) == "\u03bcg/kg/hr" -> {
                doseValue * drugVolume * weightValue / drugAmount / 1000
            }
            readDoseUnit(doseUnit) == "\u03bcg/kg/min" -> {
                doseValue * drugVolume * weightValue * 60 / drugAmount / 1000
            }
            else -> doseValue * drugVolume / drugAmount
        }
        val displayRate = when (rateUnit.intValue) {
            //表示単位換算
            0 -> formatClinicalValue(rate)
            1 -> formatClinicalValue(rate / 60)
            // Mode 2 gives the volume over timeBase minutes. For example, a rate of 6 with
            // timeBase 30 gives 3. With the reset value of 60 it equals the hourly rate.
            2 -> formatClinicalValue(timeBase.intValue * rate / 60)
            else -> formatClinicalValue(rate)
        }
        writeResult(result, displayRate)
        // The flag is taken from the unscaled hourly rate, not the displayed value.
        writeFlagB(changed, isLowFlowRate(rate))
        updateShareLink(
            rateUnit = rateUnit,
            concentration = concentration,
            drugUnit = drugUnit,
            volume = volume,
            doseUnit = doseUnit,
            amount = amount,
            shareLink = shareLink
        )
    } else {
        // Incomplete input clears the result and the link, so no stale value stays on screen.
        writeResult(result, "")
        writeShareLink(shareLink, "")
        writeFlagB(changed, false)
    }
}
