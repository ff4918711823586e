/*
 * Computes an infusion rate for a dose calculator from Compose state holders that the caller owns
 * and that these functions change in place. loadSelectedDrug copies a chosen Drug into the input
 * states, derives the stock concentration from them and then calls calcRate. calcRate checks the
 * inputs with isInputComplete, converts the weight and drug amount, picks a formula by the dose
 * unit string, formats the rate for the chosen display mode, sets the low-flow warning and
 * rebuilds the share link. When no drug is selected, reset puts the inputs back to their defaults.
 * Most of the small private helpers read or write a single state's value.
 */
package com.pelvonor.ivdrugs

import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.comparisons.compareBy
import kotlin.text.contains

/**
 * Each of these accessors reads or writes one state holder passed in by the caller, so one helper
 * can serve any state of its type.
 */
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

private fun readStockConcentration(state: MutableState<Double>) = state.value

private fun writeStockConcentration(state: MutableState<Double>, value: Double) {
    state.value = value
}

private fun readStockConcentrationPercent(state: MutableState<Double>) = state.value

private fun writeStockConcentrationPercent(state: MutableState<Double>, value: Double) {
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

private fun readShowLowFlowWarning(state: MutableState<Boolean>) = state.value

private fun writeShowLowFlowWarning(state: MutableState<Boolean>, value: Boolean) {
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

private fun writeDoseText(state: MutableState<String>, value: String) { state.value = value }

private fun writeAmount(state: MutableState<String>, value: String) { state.value = value }

private fun writeVolume(state: MutableState<String>, value: String) { state.value = value }

private fun writeResult(state: MutableState<String>, value: String) { state.value = value }

private fun writeFloat(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun writeDrug(state: MutableState<Drug?>, value: Drug?) { state.value = value }

private fun writeShareLink(state: MutableState<String>, value: String) { state.value = value }

private fun getSelectedDrug(state: MutableState<Drug?>) = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }


/**
 * Sorts the list in place by name, with reference breaking ties between equal names; since it is a
 * SnapshotStateList, anything reading it sees the new order.
 */
fun sortMyDrugs(list: SnapshotStateList<Drug>) {
    list.sortWith(compareBy(
        { it.name },
        { it.reference }))
}

/**
 * True only when amount, volume and concentration all pass isPositiveClinicalValue, and weight
 * must pass too only for per-kg units. For example, "mg/kg/hr" contains "/kg/", so a blank weight
 * makes this false, while "mg/hr" ignores the weight.
 */
internal fun isInputComplete(
    doseUnit: MutableState<String>,
    amount: MutableState<String>,
    volume: MutableState<String>,
    concentration: MutableState<String>,
    weight: MutableState<String>,
): Boolean {
    // The match needs a slash on both sides of kg, which every per-kg unit handled in calcRate
    // has.
    val isPerKgDose = readDoseUnit(doseUnit).contains("/kg/")

    return isPositiveClinicalValue(readAmount(amount)) &&
        isPositiveClinicalValue(readVolume(volume)) &&
        isPositiveClinicalValue(readConcentration(concentration)) &&
        (!isPerKgDose || isPositiveClinicalValue(readWeight(weight)))
}

/**
 * Clears the text inputs and the result, sets the rate display mode to 0, the drop factor to 60
 * and maxDose to 100, zeroes both stock concentrations, drops the selected drug and hides the
 * warning. Weight, the kg flag, the dose unit and the drug unit index are left as they are.
 */
internal fun reset(
    rateUnit: MutableIntState,
    dropFactor: MutableIntState,
    drugAmountText: MutableState<String>,
    volumeText: MutableState<String>,
    doseText: MutableState<String>,
    infusionRateText: MutableState<String>,
    maxDose: MutableFloatState,
    stockConcentration: MutableState<Double>,
    stockConcentrationPercent: MutableState<Double>,
    selectedDrug: MutableState<Drug?>,
    showLowFlowWarning: MutableState<Boolean>
) {
    writeAmount(drugAmountText, "")

    writeVolume(volumeText, "")
    writeDoseText(doseText, "")

    writeResult(infusionRateText, "")
    rateUnit.intValue = 0
    dropFactor.intValue = 60

    writeFloat(maxDose, 100f)
    writeStockConcentration(stockConcentration, 0.0)
    writeStockConcentrationPercent(stockConcentrationPercent, 0.0)

    writeDrug(selectedDrug, null)
    writeShowLowFlowWarning(showLowFlowWarning, false)
}


/**
 * Parses amount and volume, falling back to 0.0 when they do not parse, and stores their ratio in
 * stock. It then scales that ratio by the drug unit index into result, and it reads stock back
 * after writing it, so both states end up consistent.
 */
fun calculateStockConcentration(
    amount: MutableState<String>,
    volume: MutableState<String>,
    stock: MutableState<Double>,
    unit: MutableIntState,
    result: MutableState<Double>
) {
    val doseAmount = readAmount(amount).toClinicalDoubleOrNull() ?: 0.0
    val doseVolume = readVolume(volume).toClinicalDoubleOrNull() ?: 0.0

    // A zero or unparsable volume stores 0.0 instead of dividing, which would give an infinite or
    // NaN concentration.
    if (doseVolume == 0.0) {
        writeStockConcentration(stock, 0.0)
    } else {
        writeStockConcentration(stock, doseAmount / doseVolume)
    }

    // Scale the stock concentration by the drug unit index
    val scaledConcentration = when (readUnitIndex(unit)) {
        // Example: amount 50 and volume 50 give a stock of 1.0, so index 0 gives 0.1, index 1
        // gives 100 and index 2 gives 0.0001. Any other index gives 0.0.
        0 -> readStockConcentration(stock) / 10
        1 -> readStockConcentration(stock) * 100
        2 -> readStockConcentration(stock) / 10000
        else -> 0.0
    }
    writeStockConcentrationPercent(result, scaledConcentration)
}

/**
 * Builds a JSON object by hand, with its braces and quotes already percent-encoded, from the
 * current inputs. A blank number field becomes 0, so each value stays a valid number. The name and
 * reference are always sent as empty strings. calcRate passes its dose text as concentration, so
 * the defaultDose field carries the dose the user entered.
 */
private fun updateShareLink(
    rateUnit: MutableIntState,
    concentration: MutableState<String>,
    drugUnit: MutableIntState,
    volume: MutableState<String>,
    doseUnit: MutableState<String>,
    amount: MutableState<String>,
    shareLink: MutableState<String>
) {
    val encodedDrug = "%7B%22rateUnit%22:${rateUnit.intValue}," +
        "%22defaultDose%22:${readConcentration(concentration).ifEmpty { "0" }}," +
        "%22drugUnit%22:${readUnitIndex(drugUnit)}," +
        "%22volume%22:${readVolume(volume).ifEmpty { "0" }}," +
        "%22doseUnit%22:%22${readDoseUnit(doseUnit)}%22," +
        "%22drugAmount%22:${readAmount(amount).ifEmpty { "0" }}," +
        "%22name%22:%22%22,%22reference%22:%22%22%7D"
    // The link ends in tab=dose. calcRate clears it again whenever the input becomes incomplete.
    writeShareLink(shareLink, "https://share.example/load?data=$encodedDrug&tab=dose")
}

/**
 * Recomputes the displayed rate from the current inputs. Any incomplete input clears the result,
 * the share link and the warning, so stale values never stay on screen.
 */
fun calcRate(
    rateUnit: MutableIntState,
    dropFactor: MutableIntState,
    doseUnit: MutableState<String>,
    drugAmountText: MutableState<String>,
    volumeText: MutableState<String>,
    doseText: MutableState<String>,
    weightText: MutableState<String>,
    bodyWeightIsKg: MutableState<Boolean>,
    drugUnit: MutableIntState,
    infusionRateText: MutableState<String>,
    showLowFlowWarning: MutableState<Boolean>,
    shareDeepLink: MutableState<String>
) {
    if (isInputComplete(doseUnit, drugAmountText, volumeText, doseText, weightText)) {
        // For doses not given per kg the weight may be blank and then becomes 0.0, but only the
        // per-kg formulas below use it.
        var weightValue = toClinicalDoubleOrNull(readWeight(weightText)) ?: 0.0
        val doseValue = toClinicalDoubleOrNull(readConcentration(doseText)) ?: 0.0
        var drugAmount = toClinicalDoubleOrNull(readAmount(drugAmountText)) ?: 0.0
        val drugVolume = toClinicalDoubleOrNull(readVolume(volumeText)) ?: 0.0

        // Pounds to kilograms
        if (!readKgFlag(bodyWeightIsKg)) {
            // Exact kilograms per pound, so 150 lb becomes about 68.04 kg.
            weightValue *= 0.45359237
        }

        // Index 1 multiplies the amount by 1000 and index 2 divides it by 1000; index 0 and any
        // other value leave it as entered. For example, an amount of 5 with index 1 becomes 5000.
        when (readUnitIndex(drugUnit)) {
            1 -> { drugAmount *= 1000.0 }
            2 -> { drugAmount /= 1000.0 }
        }

        // The rate is the dose per hour times the volume per amount of drug. Per-minute units
        // multiply by 60, per-kg units multiply by the weight, and an unknown unit falls back to
        // the plain per-hour formula. Example for mg/kg/min with dose 0.1, weight 70, volume 50
        // and amount 250: 0.1 × 50 × 70 × 60 / 250 = 84.
        val rate = when {
            // This guard keeps the division below from running with a zero denominator.
            drugAmount == 0.0 -> 0.0
            readDoseUnit(doseUnit) == "mg/hr" -> {
                doseValue * drugVolume / drugAmount
            }
            readDoseUnit(doseUnit) == "mg/min" -> {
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
                // The μg units use the same formulas divided by 1000. Example for μg/min with dose
                // 5, volume 50 and amount 5: 5 × 50 × 60 / 5 / 1000 = 3.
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
        // Mode 0 shows the hourly rate and mode 1 shows it per minute, so a rate of 84 displays as
        // 1.4; an unknown mode shows the hourly value. Only the text is converted, while rate
        // itself stays hourly.
        val displayRate = when (rateUnit.intValue) {
            //表示単位換算
            0 -> formatClinicalValue(rate)
            1 -> formatClinicalValue(rate / 60)
            // Mode 2 gives drops per minute from the drop factor in gtt/ml. For example, a rate of
            // 6 with dropFactor 30 gives 3. With the reset value of 60 it equals the hourly rate.
            2 -> formatClinicalValue(dropFactor.intValue * rate / 60)
            else -> formatClinicalValue(rate)
        }
        writeResult(infusionRateText, displayRate)
        // The warning is judged on the unconverted hourly rate, so switching the display mode does
        // not change it.
        writeShowLowFlowWarning(showLowFlowWarning, isLowFlowRate(rate))
        // The share link is rebuilt only on this valid-input path, so it always reflects inputs
        // that passed the check.
        updateShareLink(
            rateUnit = rateUnit,
            concentration = doseText,
            drugUnit = drugUnit,
            volume = volumeText,
            doseUnit = doseUnit,
            amount = drugAmountText,
            shareLink = shareDeepLink
        )
    } else {
        writeResult(infusionRateText, "")
        writeShareLink(shareDeepLink, "")
        writeShowLowFlowWarning(showLowFlowWarning, false)
    }
}

/**
 * Fills every input state from the selected drug and then computes the rate from those values. The
 * steps depend on order: the inputs are set first, then the stock concentration, then calcRate,
 * and only then is calculationComplete set. With no drug selected it calls reset and leaves
 * calculationComplete untouched.
 */
internal fun loadSelectedDrug(
    rateUnit: MutableIntState,
    selectedDrug: MutableState<Drug?>,
    drugAmountText: MutableState<String>,
    volumeText: MutableState<String>,
    drugUnit: MutableIntState,
    defaultDoseText: MutableState<String>,
    doseUnitText: MutableState<String>,
    maxDose: MutableFloatState,
    stockConcentration: MutableState<Double>,
    stockConcentrationPercent: MutableState<Double>,
    dropFactor: MutableIntState,
    weightText: MutableState<String>,
    bodyWeightIsKg: MutableState<Boolean>,
    infusionRateText: MutableState<String>,
    showLowFlowWarning: MutableState<Boolean>,
    shareDeepLink: MutableState<String>,
    calculationComplete: MutableState<Boolean>
) {
    // Logs the current selection, including when it is null.
    Log.d("DoseView", "loadSelectedDrug: ${getSelectedDrug(selectedDrug)}")
    if(getSelectedDrug(selectedDrug) != null) {
        Log.d("DoseView", "Drug is not null")

        // Set rate unit
        setRateUnit(rateUnit, getSelectedDrug(selectedDrug)!!.rateUnit)

        // If the selected drug is not null, use it
        setDrugAmount(drugAmountText,getSelectedDrug(selectedDrug)!!.drugAmount.toString())
        setVolume(volumeText,getSelectedDrug(selectedDrug)!!.volume.toString())
        setDrugUnit(drugUnit, getSelectedDrug(selectedDrug)!!.drugUnit)
        setDefaultDose(defaultDoseText,getSelectedDrug(selectedDrug)!!.defaultDose.toString())
        setDoseUnit(doseUnitText,getSelectedDrug(selectedDrug)!!.doseUnit)
        // The upper bound is five times the default dose, so a default of 2 gives a maxDose of 10.
        setMaxDose(maxDose, (getSelectedDrug(selectedDrug)!!.defaultDose * 5).toFloat())

        // This must run after drug amount, volume and drug unit are set, since it reads those
        // states to fill stockConcentration and stockConcentrationPercent.
        calculateStockConcentration(drugAmountText, volumeText, stockConcentration, drugUnit, stockConcentrationPercent)

        // The loaded default dose is passed as the dose, while the weight and kg flag keep
        // whatever values they already hold.
        calcRate(
            rateUnit,
            dropFactor,
            doseUnitText,
            drugAmountText,
            volumeText,
            defaultDoseText,
            weightText,
            bodyWeightIsKg,
            drugUnit,
            infusionRateText,
            showLowFlowWarning,
            shareDeepLink)

        // Set only after a drug has been loaded and calcRate has run.
        setFlag(calculationComplete, true)

    } else {
        // The default-dose state is passed as the dose text, so reset blanks it together with the
        // other inputs.
        reset(
            rateUnit,
            dropFactor,
            drugAmountText,
            volumeText,
            defaultDoseText,
            infusionRateText,
            maxDose,
            stockConcentration,
            stockConcentrationPercent,
            selectedDrug,
            showLowFlowWarning
        )
    }

}

private fun getRateUnit(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * This overload takes a Boolean state. loadSelectedDrug passes a MutableIntState and an Int, so
 * its call binds to the MutableIntState overload further down.
 */
private fun setRateUnit(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRateUnitInt(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRateUnitInt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Resolves a predefined drug name to its `@StringRes` resource ID.
 *
 * @param name The drug name used as a lookup key.
 * @return The `@StringRes` int for the translated drug name, or `null` for unknown names.
 */
fun resId(name: String): Int? = when (name) {
    "Nicardipine" -> R.string.Nicardipine
    "Midazolam" -> R.string.Midazolam
    "Furosemide" -> R.string.Furosemide
    "Heparin" -> R.string.Heparin
    "Rocuronium" -> R.string.Rocuronium
    "Oxytocin" -> R.string.Oxytocin
    "Argatroban" -> R.string.Argatroban
    "Thiopental" -> R.string.Thiopental
    "Alprostadil" -> R.string.Alprostadil
    "Isoprenaline" -> R.string.Isoprenaline
    "Tranexamic Acid" -> R.string.Tranexamic_Acid
    "Propofol" -> R.string.Propofol
    "Tranexamic_Acid" -> R.string.Tranexamic_Acid
    "Clevidipine" -> R.string.Clevidipine
    "Epinephrine Hypotension" -> R.string.Epinephrine_Hypotension
    "Insulin" -> R.string.Insulin
    "Magnesium ACLS" -> R.string.Magnesium_ACLS
    "Hydromorphone" -> R.string.Hydromorphone
    "Dobutamine" -> R.string.Dobutamine
    "Phenylephrine" -> R.string.Phenylephrine
    "Aminophylline" -> R.string.Aminophylline
    "Metaraminol" -> R.string.Metaraminol
    "Pantoprazole" -> R.string.Pantoprazole
    "Morphine" -> R.string.Morphine
    "NTG" -> R.string.NTG
    "Levosimendan" -> R.string.Levosimendan
    "Fentanyl" -> R.string.Fentanyl
    "Somatostatin" -> R.string.Somatostatin
    "Octreotide" -> R.string.Octreotide
    "Esmolol" -> R.string.Esmolol
    "Lidocaine" -> R.string.Lidocaine
    "Remifentanil" -> R.string.Remifentanil
    "Ketamine" -> R.string.Ketamine
    "Nimodipine" -> R.string.Nimodipine
    "Diltiazem" -> R.string.Diltiazem
    "Terlipressin" -> R.string.Terlipressin
    "Alteplase" -> R.string.Alteplase
    "Vasopressin" -> R.string.Vasopressin
    "Nitroprusside" -> R.string.Nitroprusside
    "Atracurium" -> R.string.Atracurium
    "Cisatracurium" -> R.string.Cisatracurium
    "Salbutamol" -> R.string.Salbutamol
    "Dopamine" -> R.string.Dopamine
    "Milrinone" -> R.string.Milrinone
    "Clonidine" -> R.string.Clonidine
    "Labetalol" -> R.string.Labetalol
    "Bivalirudin" -> R.string.Bivalirudin
    "Alteplase (tPA)" -> R.string.Alteplase
    "Norepinephrine" -> R.string.Norepinephrine
    "Amiodarone" -> R.string.Amiodarone
    "Naloxone" -> R.string.Naloxone
    "Theophylline" -> R.string.Theophylline
    "Dexmedetomidine" -> R.string.Dexmedetomidine
    "Epinephrine Bradycardia" -> R.string.Epinephrine_Bradycardia
    else -> null
}

/**
 * Setters that each write one value into the given state.
 */
private fun setDrugList(state: MutableState<List<Drug>>, list: List<Drug>) { state.value = list }
private fun setSelectedName(state: MutableState<String>, value: String) { state.value = value }

private fun setDrugAmount(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDrugUnit(state: MutableIntState, value: Int) {state.intValue = value}

private fun setVolume(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDefaultDose(state: MutableState<String>, value: String) {
    state.value = value
}

fun setDoseUnit(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNote(state: MutableState<String>, value: String) { state.value = value }

private fun setMaxDose(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setSelectedDrug(state: MutableState<Drug?>, value: Drug?) {state.value = value}

private fun setDrugValue(state: MutableState<Drug?>, value: Drug?) {
    state.value = value
}

private fun setStockText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This is the overload loadSelectedDrug uses to copy the drug's rate display mode into the state
 * that calcRate reads.
 */
private fun setRateUnit(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDoseText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Public setters that just assign the value, for callers outside this file.
 */
fun setUnitText(state: MutableState<String>, value: String) {state.value = value}

fun setInfoText(state: MutableState<String>, value: String) {state.value = value}

fun setUnitIndex(state: MutableIntState, value: Int) {state.intValue = value}
