package com.pelvonor.ivdrugs

import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Copies the selected drug's fields into the screen state, then derives stock concentration and
 * rate from them. When no drug is selected, the screen state is reset instead.
 */
private fun loadSelectedDrug(
    rateUnit: MutableIntState,
    selectedDrug: MutableState<Drug?>,
    drugAmountText: MutableState<String>,
    volumeText: MutableState<String>,
    drugUnit: MutableIntState,
    defaultDoseText: MutableState<String>,
    doseUnitText: MutableState<String>,
    maxDose: MutableFloatState,
    concentration: MutableState<Double>,
    stock: MutableState<Double>,
    rateUnitText: MutableIntState,
    rateText: MutableState<String>,
    concentrationOk: MutableState<Boolean>,
    doseResult: MutableState<String>,
    borderColorVolume: MutableState<Boolean>,
    doseText: MutableState<String>,
    rateUnitState: MutableState<Boolean>
) {
    Log.d("DoseView", "loadSelectedDrug: ${getSelectedDrug(selectedDrug)}")
    // The !! calls below assume the selected drug stays non-null for the whole branch, because
    // each one reads the state again rather than a local copy.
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
        // The dose ceiling is five times the default dose. For example, a default dose of 2.0
        // gives a maxDose of 10.0f.
        setMaxDose(maxDose, (getSelectedDrug(selectedDrug)!!.defaultDose * 5).toFloat())

        // This must run after drug amount, volume and drug unit are set, since it reads those
        // states to fill concentration and stock.
        calculateStockConcentration(drugAmountText, volumeText, concentration, drugUnit, stock)

        // This runs last among the setters because it reads the rate unit, dose unit, amount,
        // volume and default dose just written above.
        calcRate(
            rateUnit,
            rateUnitText,
            doseUnitText,
            drugAmountText,
            volumeText,
            defaultDoseText,
            rateText,
            concentrationOk,
            drugUnit,
            doseResult,
            borderColorVolume,
            doseText)

        // The flag is raised only on the non-null path, after the rate has been computed.
        setFlag(rateUnitState, true)

    } else {
        // Runs whenever no drug is selected, so the fields loaded above are cleared.
        reset(
            rateUnit,
            rateUnitText,
            drugAmountText,
            volumeText,
            defaultDoseText,
            doseResult,
            maxDose,
            concentration,
            stock,
            selectedDrug,
            borderColorVolume
        )
    }

}

private fun getRateUnit(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * This is the Boolean overload. The same name also takes a MutableIntState, and the argument's
 * state type picks which one runs.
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

private fun setDrugList(state: MutableState<List<Drug>>, list: List<Drug>) { state.value = list }
private fun setSelectedName(state: MutableState<String>, value: String) { state.value = value }

private fun setDrugAmount(state: MutableState<String>, value: String) {
    state.value = value
}

fun setDrugUnit(state: MutableIntState, value: Int) {state.intValue = value}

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
 * This is the Int overload, reached when the argument is a MutableIntState, as in
 * loadSelectedDrug.
 */
private fun setRateUnit(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDoseText(state: MutableState<String>, value: String) {
    state.value = value
}

fun setUnitText(state: MutableState<String>, value: String) {state.value = value}

fun setInfoText(state: MutableState<String>, value: String) {state.value = value}

fun setUnitIndex(state: MutableIntState, value: Int) {state.intValue = value}
