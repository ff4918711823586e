/*
 * Drives an advanced infusion calculator over Compose state holders that the caller owns and
 * passes in, so these functions hold no state of their own and only read, parse and rewrite those
 * holders. calcRate is the central path: it gates on checkInputComplete, parses the text fields,
 * converts weight, rate, concentrations and doses to kg, ml/hr, mg/ml and mg/hr, applies one of
 * three calculation methods, then writes the required volume, volume difference, infusion rate,
 * low-flow flag and share link. loadSelectedDrug copies a saved drug into the states, refreshes
 * the stock concentration and then runs calcRate; a null selection clears everything through
 * reset. resetWhenChangeCalcMethod clears only the fields tied to a calculation method, and the
 * many one-line helpers each read or write a single state value.
 */
package com.pelvonor.ivdrugs

import android.util.Log
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Each of these one-line helpers reads or writes exactly one state holder with no parsing or
 * validation, so callers get the raw field text and must parse it themselves.
 */
private fun readWeight(state: MutableState<String>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDrugAmount(state: MutableState<String>) = state.value

private fun readDrugUnit(state: MutableIntState) = state.intValue

private fun readVolume(state: MutableState<String>) = state.value

private fun readStockConcentration(state: MutableDoubleState) = state.doubleValue

private fun readStockConcentrationPercent(state: MutableDoubleState) = state.doubleValue

private fun readDesiredWeightDose(state: MutableState<String>) = state.value

private fun readDesiredVolume(state: MutableState<String>) = state.value

private fun readDesiredConcentration(state: MutableState<String>) = state.value

private fun readDesiredConcentrationUnit(state: MutableIntState) = state.intValue

private fun readDesiredDrugAmount(state: MutableState<String>) = state.value

private fun readRequiredVolume(state: MutableState<String>) = state.value

private fun readVolumeDifference(state: MutableState<String>) = state.value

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
internal fun sortMyDrugs(list: SnapshotStateList<AdvanceDrug>) {
    // Drugs with equal names are ordered by reference. The list is sorted in place, so anything
    // observing this snapshot list sees the new order without a new list being assigned.
    list.sortWith(compareBy<AdvanceDrug>({ it.name }, { it.reference }))
}

/**
 * Clears the desired values, required volume, difference, dose and infusion rate when the
 * calculation method changes. It keeps the drug amount, volume, stock concentration, drug unit,
 * calculation method and selected drug, so the stock the user entered survives the switch.
 */
internal fun resetWhenChangeCalcMethod(
    rateUnitState: MutableIntState,
    desiredWeightDoseState: MutableState<String>,
    desiredVolumeState: MutableState<String>,
    desiredConcentrationState: MutableState<String>,
    desiredDrugAmountState: MutableState<String>,
    requiredVolumeState: MutableState<String>,
    volumeDifferenceState: MutableState<String>,
    doseState: MutableState<String>,
    infusionRateState: MutableState<String>,
    desiredConcentrationUnitState: MutableIntState,
    doseUnitState: MutableState<String>,
) {
    writeDesiredWeightDose(desiredWeightDoseState, "")
    writeDesiredVolume(desiredVolumeState, "")
    writeDesiredConcentration(desiredConcentrationState, "")
    writeDesiredDrugAmount(desiredDrugAmountState, "")
    writeRequiredVolume(requiredVolumeState, "")
    writeVolumeDifference(volumeDifferenceState, "")
    writeDose(doseState, "")
    writeInfusionRate(infusionRateState, "")
    // Unit defaults are restored together: desired concentration unit 0 (mg/ml in calcRate), dose
    // unit "mg/hr" and rate unit 0 (ml/hr), so the cleared fields are read in base units.
    writeDesiredConcentrationUnit(desiredConcentrationUnitState, 0)
    writeDoseUnit(doseUnitState, "mg/hr")
    rateUnitState.intValue = 0
}

/**
 * Returns every calculator field to its starting value, including the stock inputs, and sets the
 * calculation method to 1 and the drug unit to 0. Weight, drop factor, share link, low-flow flag
 * and the negative-difference flag are not touched here.
 */
internal fun reset(
    rateUnitState: MutableIntState,
    drugAmountState: MutableState<String>,
    volumeState: MutableState<String>,
    stockConcentrationState: MutableDoubleState,
    stockConcentrationPercentState: MutableDoubleState,
    calculationMethodState: MutableIntState,
    desiredWeightDoseState: MutableState<String>,
    desiredVolumeState: MutableState<String>,
    desiredConcentrationState: MutableState<String>,
    desiredDrugAmountState: MutableState<String>,
    requiredVolumeState: MutableState<String>,
    volumeDifferenceState: MutableState<String>,
    doseState: MutableState<String>,
    infusionRateState: MutableState<String>,
    drugUnitIndexState: MutableIntState,
    desiredConcentrationUnitState: MutableIntState,
    doseUnitState: MutableState<String>,
    selectedDrugState: MutableState<AdvanceDrug?>,
) {
    writeDrugAmount(drugAmountState, "")
    writeVolume(volumeState, "")
    writeStockConcentration(stockConcentrationState, 0.0)
    writeStockConcentrationPercent(stockConcentrationPercentState, 0.0)
    // Method 1 is the weight-based method in calcRate, so a reset screen starts in that mode.
    writeCalculationMethod(calculationMethodState, 1)
    writeDesiredWeightDose(desiredWeightDoseState, "")
    writeDesiredVolume(desiredVolumeState, "")
    writeDesiredConcentration(desiredConcentrationState, "")
    writeDesiredDrugAmount(desiredDrugAmountState, "")
    writeRequiredVolume(requiredVolumeState, "")
    writeVolumeDifference(volumeDifferenceState, "")
    writeDose(doseState, "")
    writeInfusionRate(infusionRateState, "")
    writeDrugUnit(drugUnitIndexState, 0)
    writeDesiredConcentrationUnit(desiredConcentrationUnitState, 0)
    writeDoseUnit(doseUnitState, "mg/hr")
    rateUnitState.intValue = 0
    // Clearing the selection here means loadSelectedDrug, which calls reset on a null selection,
    // just writes null again.
    writeSelectedDrug(selectedDrugState, null)
}

/**
 * Recomputes the stock concentration and its percent from the drug amount and volume
 * text. If either field does not parse, it returns before writing, so both states keep their
 * previous values.
 */
internal fun calculateStockConcentration(
    drugAmountState: MutableState<String>,
    volumeState: MutableState<String>,
    stockConcentrationState: MutableDoubleState,
    drugUnitIndexState: MutableIntState,
    stockConcentrationPercentState: MutableDoubleState
) {
    // The drug amount is parsed first, so an unparsable amount returns before the volume is read
    // at all.
    val drugAmount = readDrugAmount(drugAmountState).toClinicalDoubleOrNull() ?: return
    val volume = readVolume(volumeState).toClinicalDoubleOrNull() ?: return
    // A zero or negative volume gives 0.0 instead of dividing, e.g. 500 mg in 250 ml gives 2.0 and
    // 500 mg in 0 ml gives 0.0. calcRate treats 0.0 as "needs recomputing".
    writeStockConcentration(
        stockConcentrationState,
        if (volume > 0.0) drugAmount / volume else 0.0
    )

    // Convert the stock concentration according to the selected drug unit
    val newStockConcentrationPercent = when (readDrugUnit(drugUnitIndexState)) {
        // With the amount in mg, 1 mg/ml equals 0.1 g per 100 ml, so 2 mg/ml becomes 0.2
        // (percent).
        0 -> readStockConcentration(stockConcentrationState) / 10
        // With the amount in g, 1 g/ml is 100 g per 100 ml, so 0.02 g/ml becomes 2.0.
        1 -> readStockConcentration(stockConcentrationState) * 100
        // With the amount in µg, 1 µg/ml is 0.0001 g per 100 ml, so 5000 µg/ml becomes 0.5. Any
        // other unit index yields 0.0.
        2 -> readStockConcentration(stockConcentrationState) / 10000
        else -> 0.0
    }
    
    // This reads the concentration just written, so it must stay after the first write.
    writeStockConcentrationPercent(stockConcentrationPercentState, newStockConcentrationPercent)
}

/**
 * Builds a link whose query carries the calculator state as a percent-encoded JSON object (%7B,
 * %22 and %7D stand for a brace, a quote and a closing brace). Empty numeric fields become 0 so
 * every number slot holds a value. The dose unit is the only value wrapped in quotes, and name and
 * reference are always empty strings.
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

    // Only calcRate calls this, and only after a complete calculation, so the link never reflects
    // half-entered input.
    writeShareLink(shareLinkState, url)
}

/**
 * Returns false at the first required field that fails isPositiveClinicalValue. Drug amount and
 * volume are required for every method. After that, each method needs its own fields, and a method
 * number other than 1, 2 or 3 passes with only amount and volume.
 */
internal fun checkInputComplete(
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
    if (!readDrugAmount(drugAmountState).isPositiveClinicalValue() ||
        !readVolume(volumeState).isPositiveClinicalValue()) {
        return false
    }

    when (readCalculationMethod(calculationMethodState)) {
        // Method 1 derives the drug amount from weight, so it needs weight, the per-weight dose
        // and the concentration.
        1 -> {
            if (!readWeight(weightState).isPositiveClinicalValue() ||
                !readDesiredWeightDose(desiredWeightDoseState).isPositiveClinicalValue() ||
                !readDesiredConcentration(desiredConcentrationState).isPositiveClinicalValue()) {
                return false
            }
        }
        // Method 2 takes the drug amount directly, so weight is not required.
        2 -> {
            if (!readDesiredDrugAmount(desiredDrugAmountState).isPositiveClinicalValue() ||
                !readDesiredConcentration(desiredConcentrationState).isPositiveClinicalValue()) {
                return false
            }
        }
        // Method 3 needs the volume, dose and rate the user chose.
        3 -> {
            if (!readDesiredVolume(desiredVolumeState).isPositiveClinicalValue() ||
                !readDose(doseState).isPositiveClinicalValue() ||
                !readInfusionRate(infusionRateState).isPositiveClinicalValue()) {
                return false
            }
            // A per-weight dose unit such as "mg/kg/hr" or "µg/kg/min" multiplies by weight in the
            // calculation, so weight becomes mandatory here, e.g. "mg/hr" passes without a weight
            // but "mg/kg/hr" does not.
            if (readDoseUnit(doseUnitState).contains("/kg/") &&
                !readWeight(weightState).isPositiveClinicalValue()) {
                return false
            }
        }
    }
    // Reached only when every field checked for the active method passed.
    return true
}

// Rate and dose calculation, loading a selected drug into the screen state, and the
// small state setters those steps use.

fun calcRate(
    rateUnit: MutableIntState, dropFactor: MutableIntState, drugAmount: MutableState<String>,
    volume: MutableState<String>, calcMethod: MutableIntState, weight: MutableState<String>,
    desiredWeightDose: MutableState<String>, desiredConcentration: MutableState<String>,
    desiredDrugAmount: MutableState<String>, desiredVolume: MutableState<String>,
    dose: MutableState<String>, infusionRate: MutableState<String>, doseUnit: MutableState<String>,
    shareLink: MutableState<String>, requiredVolume: MutableState<String>,
    differenceText: MutableState<String>, lowFlowRate: MutableState<Boolean>,
    isKg: MutableState<Boolean>, stockConcentration: MutableDoubleState,
    drugUnit: MutableIntState, stockConcentrationPercent: MutableDoubleState,
    desiredConcentrationUnit: MutableIntState, differenceNegative: MutableState<Boolean>
) {
    var tempWeight: Double
    var tempDesiredWeightDose: Double
    var tempDesiredConcentration: Double
    var tempDesiredDrugAmount: Double
    var tempDesiredVolume: Double
    var tempInfusionRate: Double
    var tempDose: Double
    // Assigned by every branch of the rate-unit when below, including the else branch, before it
    // is read.
    var rate_mlhr: Double

    if (
        !checkInputComplete(drugAmount, volume, calcMethod, weight, desiredWeightDose, desiredConcentration, desiredDrugAmount, desiredVolume, dose, infusionRate, doseUnit)
    ) {
        // Inputs incomplete: clear the results
        setShareLink(shareLink, "")
        // The required volume, difference and low-flow flag are always results, so they are
        // cleared whatever the method.
        setRequiredVolume(requiredVolume, "")
        setVolumeDifference(differenceText, "")
        setLowFlowRate(lowFlowRate, false)
        // If calcMethod is set to Drug amount only, don't reset the volume
        if (calcMethod.intValue != 3) {
            // In methods 1 and 2 the infusion rate and desired volume are outputs written further
            // down, so clearing them keeps a stale result from showing. In method 3 the user types
            // them, so they are kept.
            setInfusionRate(infusionRate, "")
            setDesiredVolume(desiredVolume, "")
        }
        // The negative-difference flag is not cleared on this path, so it keeps its last value.
        return
    }

    // Check input complete done and all values provided

    tempWeight = getWeight(weight).toClinicalDoubleOrNull() ?: 0.0
    // Fields not used by the active method may be empty and fall back to 0.0. The check above has
    // already required positive values for the fields that are used.
    tempDesiredWeightDose = getDesiredWeightDose(desiredWeightDose).toClinicalDoubleOrNull() ?: 0.0
    tempDesiredConcentration = getDesiredConcentration(desiredConcentration).toClinicalDoubleOrNull() ?: 0.0
    tempDesiredDrugAmount = getDesiredDrugAmount(desiredDrugAmount).toClinicalDoubleOrNull() ?: 0.0
    tempDesiredVolume = getDesiredVolume(desiredVolume).toClinicalDoubleOrNull() ?: 0.0
    tempInfusionRate = getInfusionRate(infusionRate).toClinicalDoubleOrNull() ?: 0.0
    tempDose = getDose(dose).toClinicalDoubleOrNull() ?: 0.0

    // isKg false means the weight was entered in pounds, e.g. 154 lb becomes about 69.85 kg.
    if (!isKilogram(isKg)) {
        // The factor is the exact pound-to-kilogram ratio. The same constant converts the
        // per-weight dose at the weightDoseMgKg line.
        tempWeight*=0.45359237 //Change Lbs to kg
    }


    // 0=ml/hr, 1=ml/min, 2=drops/min
    when (rateUnit.intValue) {
        // Every rate is brought to ml/hr. For example, 2 ml/min becomes 120 ml/hr.
        0 -> rate_mlhr = tempInfusionRate       // ml/hr
        1 -> rate_mlhr = tempInfusionRate * 60  // ml/min to ml/hr
        // Drops per minute times 60, divided by drops per ml: 10 drops/min with a drop factor of
        // 20 gives 10*60/20 = 30 ml/hr.
        2 -> rate_mlhr = tempInfusionRate * 60 / dropFactor.intValue // drops/min to ml/hr
        else -> rate_mlhr = 0.0
    }

    // A stock of 0.0 is also what calculateStockConcentration writes for a zero volume, so a
    // stored 0.0 is treated as not yet computed and recomputed here. If parsing fails there, it
    // stays 0.0.
    if (getStockConcentration(stockConcentration) == 0.0) {
        // ensure stockConc is up to date
        calculateStockConcentration(drugAmount, volume, stockConcentration, drugUnit, stockConcentrationPercent)
    }

    // Convert desiredConcentration unit to mg/ml
    val desiredConcentrationMgml = when (getDesiredConcentrationUnit(desiredConcentrationUnit)) {
        // All desired concentrations are converted to mg/ml before they are divided into drug
        // amounts and doses below.
        0 -> {tempDesiredConcentration}         // mg/ml
        1 -> {tempDesiredConcentration * 1000}  // g/ml to mg/ml
        2 -> {tempDesiredConcentration / 1000}  // µg/ml to mg/ml
        // Percent is read as g per 100 ml, so 0.9 (percent) becomes 9 mg/ml. Unit indexes not
        // listed give 0.0, which the zero guards below turn into a zero volume or rate.
        4 -> {tempDesiredConcentration * 10}   // %        1g/dl = 1g/10ml = 10mg/ml
        3 -> {tempDesiredConcentration}         // mg/dl
        else -> {0.0}
    }

    // Desired Weight per KG (mg/kg or mcg/kg)
    var weightDoseMgKg = if (isKilogram(isKg)) tempDesiredWeightDose else tempDesiredWeightDose/0.45359237

    // Required Concentration (mg/ml)
    var stockConcentrationMgml = getStockConcentration(stockConcentration)
    // In method 1 this value is overwritten from the weight dose, so the unit scaling below only
    // matters for it in method 2.
    var desiredDrugAmountMg = tempDesiredDrugAmount

    // Adjust units
    when (getDrugUnit(drugUnit)) {
        0 -> {                                      // mg
            // Nothing
        }
        1 -> {                                      // g to mg
            desiredDrugAmountMg *= 1000
            stockConcentrationMgml *= 1000
            weightDoseMgKg *= 1000
        }
        2 -> {                                      // µg to mg
            desiredDrugAmountMg /= 1000
            stockConcentrationMgml /= 1000
            weightDoseMgKg /= 1000
        }
    }

    // Logs the parsed inputs next to the converted intermediates, so unit conversions can be
    // compared in logcat.
    Log.d(
        "Var: ",
        "weightKg: ${tempWeight}, " +
                " desiredWeightDose: ${tempDesiredWeightDose}, desiredConcentration: ${tempDesiredConcentration}, desiredDrugAmount: ${tempDesiredDrugAmount}, " +
                "desiredVolume: ${tempDesiredVolume}, infusionRate: ${tempInfusionRate}, dose: ${tempDose}, rate_mlhr: $rate_mlhr, " +
                "stockConcentration: ${getStockConcentration(stockConcentration)}, stockConcentrationPercent: ${getStockConcentrationPercent(stockConcentrationPercent)}, " +
                "desiredConcentrationMgml: $desiredConcentrationMgml, weightDoseMgKg: $weightDoseMgKg, stockConcentrationMgml: $stockConcentrationMgml, " +
                "desiredDrugAmountMg: $desiredDrugAmountMg"
    )

    // Select clinical method
    when (getCalculationMethod(calcMethod)) {
        // Example: 70 kg at 2 mg/kg gives 140 mg, and at 1 mg/ml that is 140 ml, written as the
        // desired volume.
        1 ->
        {
            // desiredDrugAmount = weightDose * weightKg
            // desiredVolume = desiredDrugAmount/desiredConcentration
            desiredDrugAmountMg = weightDoseMgKg * tempWeight
            // A zero concentration, from an unknown unit index, gives 0.0 instead of a division by
            // zero.
            val desiredVolumeMl =
                if (desiredConcentrationMgml == 0.0) 0.0
                else desiredDrugAmountMg / desiredConcentrationMgml
            setDesiredVolume(desiredVolume, formatClinicalValue(desiredVolumeMl))

        }
        // The total drug amount is typed by the user and has already been scaled to mg above. At
        // 250 mg and 5 mg/ml this gives 50 ml.
        2 ->
        {

            // desiredDrugAmount = Total drug dose
            // desiredVolume = desiredDrugAmount/desiredConcentration
            val desiredVolumeMl =
                if (desiredConcentrationMgml == 0.0) 0.0
                else desiredDrugAmountMg / desiredConcentrationMgml
            setDesiredVolume(desiredVolume, formatClinicalValue(desiredVolumeMl))
        }
        // Dose, dose unit, weight, chosen volume and rate in ml/hr go to
        // calculateMethod3DrugAmountMg. If it yields null, the function returns before the
        // required volume, difference or share link are written.
        3 ->
        {

            // User decides volume and drug amount
            desiredDrugAmountMg = calculateMethod3DrugAmountMg(
                tempDose, getDoseUnit(doseUnit), tempWeight, tempDesiredVolume, rate_mlhr
            ) ?: return
        }
    }

    // Calculate required volume from desired Drug Amount and stock
    var volumeNecessaryToAchieveDrugAmountMl = calculateRequiredStockVolumeMl(desiredDrugAmountMg, stockConcentrationMgml) ?: return

    // Get difference between the desiredVolume and the required vol to achive desired drug amount

    val desiredVolumeNumber = getDesiredVolume(desiredVolume).toClinicalDoubleOrNull() ?: return
    // This reads the desired-volume text back: in methods 1 and 2 it is the value just written
    // above, and in method 3 it is what the user typed. A calculateRequiredStockVolumeMl result of
    // null, or unparsable text, has already returned on the line before. Example: 140 ml desired
    // minus 70 ml of stock needed gives 70.
    val volumeDifference = desiredVolumeNumber - volumeNecessaryToAchieveDrugAmountMl
    // True when more stock is needed than the desired volume holds, e.g. 50 ml desired and 70 ml
    // required gives -20.
    setDifferenceNegative(differenceNegative, volumeDifference < 0.0)
    setRequiredVolume(requiredVolume, formatClinicalValue(volumeNecessaryToAchieveDrugAmountMl))
    setVolumeDifference(differenceText, formatClinicalValue(volumeDifference))

    // Methods 1 and 2 produce an infusion rate from the dose. In method 3 the rate is an input, so
    // only its low-flow check runs.
    if (getCalculationMethod(calcMethod) != 3) { // If Drug amount calculation is not selected

        // Convert dose to mg/hr if need to
        tempDose = when (getDoseUnit(doseUnit)) {
            "mg/hr" -> {tempDose}
            "mg/min" -> {tempDose * 60}
            "\u03bcg/min" -> {tempDose/1000 * 60}
            "\u03bcg/hr" -> {tempDose/1000}
            "\u03bcg/kg/hr" -> {tempDose/1000 * tempWeight}
            "\u03bcg/kg/min" -> {tempDose/1000 * tempWeight * 60}
            "mg/kg/hr" -> {tempDose * tempWeight }
            "mg/kg/min" -> {tempDose * tempWeight * 60 }
            "unit/hr" -> { tempDose }
            "unit/min" -> { tempDose * 60 }
            "unit/kg/hr" -> { tempDose * tempWeight }
            "unit/kg/min" -> { tempDose * tempWeight * 60 }
            else -> {
                // An unrecognised dose unit string gives 0.0, so the rate written below is 0.
                // Unit-based doses ("unit/hr" and so on) pass through unscaled and are then
                // divided by the mg/ml concentration.
                0.0
            }
        }

        // The dose is now per hour in mg (or units), and dividing by mg/ml gives ml/hr. Example: 5
        // µg/kg/min at 80 kg is 5/1000*80*60 = 24 mg/hr, which at 2 mg/ml gives 12 ml/hr.
        val requiredRate =
            if (desiredConcentrationMgml == 0.0) {
                0.0
            } else {
                tempDose / desiredConcentrationMgml // ml/hr
            }

        //Adjust rate result to the rate unit
        when (rateUnit.intValue) {
            // The result is written back in the unit the user selected, the reverse of the input
            // conversion near the top.
            0 -> {setInfusionRate(infusionRate, formatClinicalValue(requiredRate))}                                // ml/hr
            1 -> {setInfusionRate(infusionRate, formatClinicalValue(requiredRate/60))}                             // ml/hr to ml/min
            // 12 ml/hr with a drop factor of 20 gives 12*20/60 = 4 drops/min. A rate unit other
            // than 0, 1 or 2 writes nothing.
            2 -> {setInfusionRate(infusionRate, formatClinicalValue(requiredRate * dropFactor.intValue/60))}       // ml/hr to drops/min
        }

        // The low-flow check always uses ml/hr, whatever unit the rate is shown in.
        setLowFlowRate(lowFlowRate, isLowFlowRate(requiredRate))
    } else {

        // In method 3 the check uses the entered rate converted to ml/hr.
        setLowFlowRate(lowFlowRate, isLowFlowRate(rate_mlhr))
    }

    // Reached only when no early return fired, so the link always matches a finished calculation.
    updateShareLink(
        rateUnit, dropFactor, drugAmount, volume, drugUnit, desiredWeightDose, desiredVolume, desiredConcentration, desiredDrugAmount, desiredConcentrationUnit, calcMethod, dose, doseUnit, infusionRate, shareLink
    )
}

/**
 * Copies the selected saved drug into every input state and recalculates, or, with no selection,
 * resets the screen. The weight and unit system (isKg) stay as the user set them, because a saved
 * drug does not carry them.
 */
internal fun loadSelectedDrug(
    rateUnit: MutableIntState, dropFactor: MutableIntState, selectedDrug: MutableState<AdvanceDrug?>,
    drugAmount: MutableState<String>, volume: MutableState<String>, calcMethod: MutableIntState,
    desiredWeightDose: MutableState<String>, desiredVolume: MutableState<String>,
    desiredConcentration: MutableState<String>, desiredDrugAmount: MutableState<String>,
    dose: MutableState<String>, infusionRate: MutableState<String>, doseScale: MutableFloatState,
    drugUnit: MutableIntState, desiredConcentrationUnit: MutableIntState,
    doseUnit: MutableState<String>, weight: MutableState<String>, shareLink: MutableState<String>,
    requiredVolume: MutableState<String>, differenceText: MutableState<String>,
    lowFlowRate: MutableState<Boolean>, isKg: MutableState<Boolean>,
    stockConcentration: MutableDoubleState, stockConcentrationPercent: MutableDoubleState,
    differenceNegative: MutableState<Boolean>
) {

    // Logs the selected drug as text, or null.
    Log.d("AdvanceView", "loadSelectedDrug: ${getSelectedDrug(selectedDrug)}")

    if (getSelectedDrug(selectedDrug) != null) {
        // Numeric drug fields are turned into text with toString, so the parsing in
        // calculateStockConcentration and checkInputComplete reads them back from these strings.
        setDrugAmount(drugAmount, getSelectedDrug(selectedDrug)!!.drugAmount.toString())
        setVolume(volume, getSelectedDrug(selectedDrug)!!.volume.toString())
        setCalculationMethod(calcMethod, getSelectedDrug(selectedDrug)!!.desiredCalculationMethod)
        setDesiredWeightDose(desiredWeightDose, getSelectedDrug(selectedDrug)!!.desiredWeightDose.toString())
        setDesiredVolume(desiredVolume, getSelectedDrug(selectedDrug)!!.desiredVolume.toString())
        setDesiredConcentration(desiredConcentration, getSelectedDrug(selectedDrug)!!.desiredConcentration.toString())
        setDesiredDrugAmount(desiredDrugAmount, getSelectedDrug(selectedDrug)!!.desiredDrugAmount.toString())
        setDose(dose, getSelectedDrug(selectedDrug)!!.dose.toString())
        setInfusionRate(infusionRate, getSelectedDrug(selectedDrug)!!.infusionRate.toString())
        // The slider position is five times the dose, so a dose of 2.5 gives 12.5f.
        setDoseScale(doseScale, (getSelectedDrug(selectedDrug)!!.dose * 5).toFloat())
        setDrugUnit(drugUnit, getSelectedDrug(selectedDrug)!!.drugUnit)
        setDesiredConcentrationUnit(desiredConcentrationUnit, getSelectedDrug(selectedDrug)!!.desiredConcentrationUnit)
        setDoseUnit(doseUnit, getSelectedDrug(selectedDrug)!!.doseUnit)
        // The rate unit and drop factor are assigned directly, but they must be in place before
        // calcRate converts the rate.
        rateUnit.intValue = getSelectedDrug(selectedDrug)!!.rateUnit
        dropFactor.intValue = getSelectedDrug(selectedDrug)!!.dropFactor

        // Runs after every field above is set, so the calculation sees the new drug's
        // units, method and rate settings together, and the new drug's stock.
        calculateStockConcentration(drugAmount, volume, stockConcentration, drugUnit, stockConcentrationPercent)
        // In methods 1 and 2, calcRate overwrites the desired volume and infusion rate just loaded
        // from the drug with newly computed values. In method 3 it keeps them as inputs.
        calcRate(
            rateUnit, dropFactor, drugAmount, volume, calcMethod, weight, desiredWeightDose, desiredConcentration,
            desiredDrugAmount, desiredVolume, dose, infusionRate, doseUnit, shareLink, requiredVolume, differenceText, lowFlowRate,
            isKg, stockConcentration, drugUnit, stockConcentrationPercent, desiredConcentrationUnit, differenceNegative)
    } else {
        // reset also writes null back into selectedDrug and sets the method to 1.
        reset(rateUnit, drugAmount, volume, stockConcentration, stockConcentrationPercent, calcMethod, desiredWeightDose,
            desiredVolume, desiredConcentration, desiredDrugAmount, requiredVolume, differenceText, dose, infusionRate,
            drugUnit, desiredConcentrationUnit, doseUnit, selectedDrug)
    }
}

// Boolean state accessors used by a nested composable block
private fun isFirstToggleOn(state: MutableState<Boolean>): Boolean = state.value
/**
 * These toggle accessors mirror the isX/setX pattern of the setters below and touch only the
 * Boolean they are given.
 */
private fun setFirstToggleOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isSecondToggleOn(state: MutableState<Boolean>): Boolean = state.value
private fun setSecondToggleOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Setters used by calcRate and loadSelectedDrug, each assigning one state value and nothing else.
 */
private fun setWeight(state: MutableState<String>, value: String) { state.value = value }
private fun setDrugAmount(state: MutableState<String>, value: String) { state.value = value }
private fun setDrugUnit(state: MutableIntState, value: Int) { state.intValue = value }
private fun setVolume(state: MutableState<String>, value: String) { state.value = value }
private fun setStockConcentration(state: MutableDoubleState, value: Double) { state.doubleValue = value }
private fun setStockConcentrationPercent(state: MutableDoubleState, value: Double) { state.doubleValue = value }
private fun setDesiredWeightDose(state: MutableState<String>, value: String) { state.value = value }
fun setDesiredVolume(state: MutableState<String>, value: String) { state.value = value }
private fun setDesiredConcentration(state: MutableState<String>, value: String) { state.value = value }
fun setDesiredConcentrationUnit(state: MutableIntState, value: Int) { state.intValue = value }
private fun setDesiredDrugAmount(state: MutableState<String>, value: String) { state.value = value }
private fun setRequiredVolume(state: MutableState<String>, value: String) { state.value = value }
private fun setVolumeDifference(state: MutableState<String>, value: String) { state.value = value }
private fun setDose(state: MutableState<String>, value: String) { state.value = value }
private fun setInfusionRate(state: MutableState<String>, value: String) { state.value = value }
private fun setRateText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Takes a non-null state type, so it cannot accept the nullable selectedDrug state that
 * loadSelectedDrug reads. reset clears that state through writeSelectedDrug instead.
 */
private fun setSelectedDrug(state: MutableState<AdvanceDrug>, value: AdvanceDrug) {
    state.value = value
}
private fun setLoadedDrug(state: MutableState<AdvanceDrug>, value: AdvanceDrug) { state.value = value }
private fun setDoseScale(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setCalculationMethod(state: MutableIntState, value: Int) { state.intValue = value }
private fun setRateUnit(state: MutableIntState, value: Int) { state.intValue = value }
private fun setShareLink(state: MutableState<String>, value: String) { state.value = value }
fun setResultText(state: MutableState<String>, value: String) { state.value = value }
fun setDropFactor(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * The get/write pairs below serve reset, resetWhenChangeCalcMethod, calculateStockConcentration
 * and calcRate.
 */
private fun getSelectedDrug(state: MutableState<AdvanceDrug?>) = state.value
private fun writeSelectedDrug(state: MutableState<AdvanceDrug?>, value: AdvanceDrug?) { state.value = value }
private fun getWeight(state: MutableState<String>) = state.value
private fun getDesiredWeightDose(state: MutableState<String>) = state.value
private fun writeDesiredWeightDose(state: MutableState<String>, value: String) { state.value = value }
private fun getDesiredConcentration(state: MutableState<String>) = state.value
private fun writeDesiredConcentration(state: MutableState<String>, value: String) { state.value = value }
private fun getDesiredConcentrationUnit(state: MutableIntState) = state.intValue
private fun writeDesiredConcentrationUnit(state: MutableIntState, value: Int) { state.intValue = value }
private fun getDesiredDrugAmount(state: MutableState<String>) = state.value
private fun writeDesiredDrugAmount(state: MutableState<String>, value: String) { state.value = value }
private fun getDesiredVolume(state: MutableState<String>) = state.value
private fun writeDesiredVolume(state: MutableState<String>, value: String) { state.value = value }
private fun getInfusionRate(state: MutableState<String>) = state.value
private fun writeInfusionRate(state: MutableState<String>, value: String) { state.value = value }
private fun getDose(state: MutableState<String>) = state.value
private fun writeDose(state: MutableState<String>, value: String) { state.value = value }
private fun getDoseUnit(state: MutableState<String>) = state.value
private fun writeDoseUnit(state: MutableState<String>, value: String) { state.value = value }
private fun getDrugUnit(state: MutableIntState) = state.intValue
private fun writeDrugUnit(state: MutableIntState, value: Int) { state.intValue = value }
private fun getStockConcentration(state: MutableDoubleState) = state.doubleValue
private fun writeStockConcentration(state: MutableDoubleState, value: Double) { state.doubleValue = value }
private fun getStockConcentrationPercent(state: MutableDoubleState) = state.doubleValue
private fun writeStockConcentrationPercent(state: MutableDoubleState, value: Double) { state.doubleValue = value }
private fun getCalculationMethod(state: MutableIntState) = state.intValue
private fun writeCalculationMethod(state: MutableIntState, value: Int) { state.intValue = value }
private fun writeDrugAmount(state: MutableState<String>, value: String) { state.value = value }
private fun writeVolume(state: MutableState<String>, value: String) { state.value = value }
private fun writeRequiredVolume(state: MutableState<String>, value: String) { state.value = value }
private fun writeVolumeDifference(state: MutableState<String>, value: String) { state.value = value }
private fun writeShareLink(state: MutableState<String>, value: String) { state.value = value }
/**
 * True means weight is in kilograms; calcRate treats false as pounds for both the weight and the
 * per-weight dose.
 */
private fun isKilogram(state: MutableState<Boolean>) = state.value
private fun setLowFlowRate(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDifferenceNegative(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Returns the drug held for editing, or null when none is set.
 */
internal fun getDrugToEdit(state: MutableState<AdvanceDrug?>) = state.value
internal fun setShowAiDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowAiInfoDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setIsAiLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setAiResponse(state: MutableState<String>, value: String) { state.value = value }
