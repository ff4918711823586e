/*
 * Builds the form for one advance drug. Each field of the starting drug is copied into its own
 * Compose state, and numbers are held as text. The Save button parses that text back and passes a
 * copy of the starting drug to onSave. The method dropdown only decides which target fields are
 * shown: weight dose for method 1, drug amount for method 2, concentration for both, and infusion
 * rate with total volume for method 3. Fields that are hidden still keep their state and are saved
 * with the rest.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Adds an advance drug (drugToEdit null, starting from template) or edits drugToEdit; onSave is
 * AddDrugAction, which stores the drug, saves the list and closes the sheet.
 */
@Composable
internal fun AdvanceDrugEditorView(
    drugToEdit: AdvanceDrug?,
    template: AdvanceDrug,
    onSave: (AdvanceDrug) -> Unit,
) {
    // With no drug to edit, the template supplies the starting values. Because Save uses copy, the
    // template also supplies every field the form does not show, such as id and dropFactor.
    val drug = drugToEdit ?: template
    // Every holder is keyed on drugToEdit, so opening a different drug rebuilds the form. While
    // the key stays null, a new template does not reset fields the user is already editing.
    val name                     = remember(drugToEdit) { mutableStateOf(drug.name) }
    // Numbers become text through editorText. A stored 2.5 shows as formatted text, and a stored
    // 0.0 shows an empty field.
    val drugAmount               = remember(drugToEdit) { mutableStateOf(editorText(drug.drugAmount)) }
    val drugUnit                 = remember(drugToEdit) { mutableIntStateOf(drug.drugUnit) }
    val volume                   = remember(drugToEdit) { mutableStateOf(editorText(drug.volume)) }
    val calculationMethod        = remember(drugToEdit) { mutableIntStateOf(drug.desiredCalculationMethod) }
    val desiredWeightDose        = remember(drugToEdit) { mutableStateOf(editorText(drug.desiredWeightDose)) }
    val desiredDrugAmount        = remember(drugToEdit) { mutableStateOf(editorText(drug.desiredDrugAmount)) }
    val desiredConcentration     = remember(drugToEdit) { mutableStateOf(editorText(drug.desiredConcentration)) }
    val desiredConcentrationUnit = remember(drugToEdit) { mutableIntStateOf(drug.desiredConcentrationUnit) }
    val dose                     = remember(drugToEdit) { mutableStateOf(editorText(drug.dose)) }
    val doseUnit                 = remember(drugToEdit) { mutableStateOf(drug.doseUnit) }
    val infusionRate             = remember(drugToEdit) { mutableStateOf(editorText(drug.infusionRate)) }
    val rateUnit                 = remember(drugToEdit) { mutableIntStateOf(drug.rateUnit) }
    val desiredVolume            = remember(drugToEdit) { mutableStateOf(editorText(drug.desiredVolume)) }
    val reference                = remember(drugToEdit) { mutableStateOf(drug.reference) }
    val favorite                 = remember(drugToEdit) { mutableStateOf(drug.favorite) }
    // Set only when Save finds a blank name; any edit of the name clears it again.
    val nameError                = remember(drugToEdit) { mutableStateOf(false) }

    // Saved drugs keep indices into these lists, so their order must match the calculator's lists.
    // For example, drugUnit 3 is "unit" and concentration unit 4 is "%".
    val drugUnits = listOf("mg", "g", "μg", "unit")
    val doseUnits = listOf(
        listOf("mg/hr", "mg/min", "μg/hr", "μg/min", "mg/kg/hr", "mg/kg/min", "μg/kg/hr", "μg/kg/min"),
        listOf("unit/hr", "unit/min", "unit/kg/hr", "unit/kg/min")
    )
    val rateUnits = listOf("ml/hr", "ml/min", "gtt/min")
    val concentrationUnits = listOf("mg/ml", "g/ml", "μg/ml", "unit/ml", "%")
    // Options are in method order, and method m shows option m - 1. desiredCalculationMethod must
    // therefore be 1..3 for the dropdown to draw.
    val calculationMethodOptions = listOf(
        stringResource(R.string.by_weight_dose_and_concentration),
        stringResource(R.string.by_drug_amount_and_concentration),
        stringResource(R.string.by_rate_dose_and_infusion_rate)
    )

    // Scrolls because all sections together can be taller than the sheet.
    Column(modifier = Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        Text(
            stringResource(if (drugToEdit == null) R.string.add_custom_drug else R.string.edit_drug),
            style = MaterialTheme.typography.titleLarge
        )
        // The error shows only until the name is next changed, because every keystroke resets
        // nameError.
        OutlinedTextField(
            value = name.value,
            onValueChange = {
                name.value = it
                nameError.value = false
            },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            label = { Text(stringResource(R.string.drug_name)) },
            placeholder = { Text(stringResource(R.string.drug_name_hint)) },
            isError = nameError.value,
            supportingText = if (nameError.value) {
                { Text(stringResource(R.string.name_cannot_be_empty)) }
            } else {
                null
            },
            singleLine = true
        )
        // The keyboard action callback here does nothing, because the editor computes no result.
        InputRow(stringResource(R.string.drug_amount), drugAmount.value, { drugAmount.value = it }, onImeAction = advanceDrugEditorNoOp()) {
            // drugUnit must lie in 0..3 to look up the label shown in the dropdown.
            DropdownMenuField(drugUnits, drugUnits[drugUnit.intValue], advanceDrugEditorSelectDrugUnit(drugUnits, drugUnit))
        }
        InputRow(stringResource(R.string.volume), volume.value, { volume.value = it }, onImeAction = advanceDrugEditorNoOp()) {
            AdvanceViewMlLabel()
        }
        // Choosing an option stores its index + 1, so the second option gives method 2. Text
        // already typed into other fields is kept when the method changes.
        DropdownMenuField(
            calculationMethodOptions,
            calculationMethodOptions[calculationMethod.intValue - 1],
            { selected -> calculationMethod.intValue = calculationMethodOptions.indexOf(selected) + 1 }
        )
        when (calculationMethod.intValue) {
            1 -> InputRow(stringResource(R.string.weight_dose), desiredWeightDose.value, { desiredWeightDose.value = it }, onImeAction = advanceDrugEditorNoOp()) {
                // The weight dose is always labelled per kg here, whatever body weight unit the
                // calculator uses.
                Text(drugUnits[drugUnit.intValue] + "/kg")
            }
            2 -> InputRow(stringResource(R.string.dose_for_dilution_solution), desiredDrugAmount.value, { desiredDrugAmount.value = it }, onImeAction = advanceDrugEditorNoOp()) {
                Text(drugUnits[drugUnit.intValue])
            }
        }
        if (calculationMethod.intValue != 3) {
            InputRow(stringResource(R.string.concentration), desiredConcentration.value, { desiredConcentration.value = it }, onImeAction = advanceDrugEditorNoOp()) {
                // The selector stores indexOf of the chosen label. desiredConcentrationUnit must
                // be 0..4 for the current label to be looked up.
                DropdownMenuField(
                    concentrationUnits,
                    concentrationUnits[desiredConcentrationUnit.intValue],
                    advanceDrugEditorSelectConcentrationUnit(concentrationUnits, desiredConcentrationUnit)
                )
            }
        }
        InputRow(stringResource(R.string.dose), dose.value, { dose.value = it }, onImeAction = advanceDrugEditorNoOp()) {
            // Drug unit 3 ("unit") switches the dropdown to the unit-based dose list. doseUnit
            // holds the label text itself, not an index into either list.
            DropdownMenuField(
                if (drugUnit.intValue == 3) doseUnits[1] else doseUnits[0],
                doseUnit.value,
                advanceDrugEditorSelectDoseUnit(doseUnit)
            )
        }
        // Infusion rate and total volume are inputs only for method 3; methods 1 and 2 use the
        // concentration instead.
        if (calculationMethod.intValue == 3) {
            InputRow(stringResource(R.string.infusion_rate), infusionRate.value, { infusionRate.value = it }, onImeAction = advanceDrugEditorNoOp()) {
                DropdownMenuField(rateUnits, rateUnits[rateUnit.intValue], advanceDrugEditorSelectRateUnit(rateUnits, rateUnit))
            }
            InputRow(stringResource(R.string.total_volume), desiredVolume.value, { desiredVolume.value = it }, onImeAction = advanceDrugEditorNoOp()) {
                AdvanceViewMlLabel()
            }
        }
        // The reference is saved exactly as typed, without trimming.
        OutlinedTextField(
            value = reference.value,
            onValueChange = { reference.value = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            label = { Text(stringResource(R.string.reference)) },
            placeholder = { Text(stringResource(R.string.reference_hint)) }
        )
        // The row and the switch both receive the same favorite holder, so favorite can be changed
        // from either.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = addDrugSheetToggleFavorite(favorite)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.mark_as_favorite), modifier = Modifier.weight(1f))
            Switch(checked = favorite.value, onCheckedChange = addDrugSheetSetFavorite(favorite))
        }
        Spacer(Modifier.height(8.dp))
        // Save is refused only for a blank name. Numbers that do not parse are saved as 0.0, which
        // editorText later shows as an empty field.
        Button(
            onClick = {
                if (name.value.isBlank()) {
                    nameError.value = true
                } else {
                    // copy keeps every field not listed from drug. The name is trimmed, so "
                    // Heparin " is saved as "Heparin", while the reference is saved untrimmed.
                    onSave(
                        drug.copy(
                            name = name.value.trim(),
                            drugAmount = drugAmount.value.toClinicalDoubleOrNull() ?: 0.0,
                            volume = volume.value.toClinicalDoubleOrNull() ?: 0.0,
                            drugUnit = drugUnit.intValue,
                            desiredConcentration = desiredConcentration.value.toClinicalDoubleOrNull() ?: 0.0,
                            desiredDrugAmount = desiredDrugAmount.value.toClinicalDoubleOrNull() ?: 0.0,
                            desiredVolume = desiredVolume.value.toClinicalDoubleOrNull() ?: 0.0,
                            desiredWeightDose = desiredWeightDose.value.toClinicalDoubleOrNull() ?: 0.0,
                            desiredConcentrationUnit = desiredConcentrationUnit.intValue,
                            desiredCalculationMethod = calculationMethod.intValue,
                            dose = dose.value.toClinicalDoubleOrNull() ?: 0.0,
                            doseUnit = doseUnit.value,
                            infusionRate = infusionRate.value.toClinicalDoubleOrNull() ?: 0.0,
                            rateUnit = rateUnit.intValue,
                            reference = reference.value,
                            favorite = favorite.value
                        )
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The same drugToEdit == null test picks both this label and the title.
            Text(stringResource(if (drugToEdit == null) R.string.add_drug else R.string.save_changes))
        }
        Spacer(Modifier.height(16.dp))
    }
}

// A stored 0.0 means the field was empty.
private fun editorText(value: Double) = if (value == 0.0) "" else formatClinicalValue(value)
