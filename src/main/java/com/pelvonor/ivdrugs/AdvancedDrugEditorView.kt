/*
 * Builds a scrollable Compose form whose fields are seeded from the drug being edited, or from the
 * template, and kept in remembered state. Each input writes its own state through a callback
 * object or a lambda. The chosen drug unit decides which dose units the dose dropdown offers. A
 * changed flag compares the fields with the seed drug on every recomposition and picks the dismiss
 * button's content. Save parses the numeric texts, shows a toast for the first check that fails,
 * and otherwise passes a newly built Drug to onSave.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Adds a custom drug (drugToEdit null, fields from template) or edits drugToEdit, keeping its id.
 * onSave gets the drug once the name, amount, volume and dose are filled in.
 */
@Composable
fun AdvancedDrugEditorView(
    context: Context,
    drugToEdit: Drug?,
    template: Drug,
    onSave: (Drug) -> Unit,
    onDismiss: () -> Unit
) {
    // The seed drug gives the starting field values and the baseline for the changed flag, and it
    // also supplies rateUnit on save.
    val drug = drugToEdit ?: template
    // A zero from the template (an empty or unreadable input) starts as an empty field.
    fun text(value: Double) = if (value == 0.0) "" else value.toString()
    // "unit" sits at index 3, and the dose dropdown switches to the second doseUnits list exactly
    // when drugUnit holds 3.
    val drugUnits = listOf("mg", "g", "μg", "unit")
    // The first group holds mass-based rates and the second holds unit-based rates, chosen by the
    // drug unit below.
    val doseUnits = listOf(
        listOf("mg/hr", "mg/min", "μg/hr", "μg/min", "mg/kg/hr", "mg/kg/min", "μg/kg/hr", "μg/kg/min"),
        listOf("unit/hr", "unit/min", "unit/kg/hr", "unit/kg/min")
    )
    // remember has no keys, so these states are set only on first composition and do not reset if
    // drugToEdit or template later change.
    val name = remember { mutableStateOf(drug.name) }
    val drugAmountText = remember { mutableStateOf(text(drug.drugAmount)) }
    val drugUnit = remember { mutableIntStateOf(drug.drugUnit) }
    val volumeText = remember { mutableStateOf(text(drug.volume)) }
    val doseText = remember { mutableStateOf(text(drug.defaultDose)) }
    val doseUnit = remember { mutableStateOf(drug.doseUnit) }
    val reference = remember { mutableStateOf(drug.reference) }
    val favorite = remember { mutableStateOf(drug.favorite) }
    // Texts are compared with text() of the originals. An untouched zero field ("" against "")
    // counts as unchanged, but retyping 5.0 as "5" counts as changed even though the number is
    // equal.
    val changed = name.value != drug.name || drugAmountText.value != text(drug.drugAmount)
            || drugUnit.intValue != drug.drugUnit || volumeText.value != text(drug.volume)
            || doseText.value != text(drug.defaultDose) || doseUnit.value != drug.doseUnit
            || reference.value != drug.reference || favorite.value != drug.favorite

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text(
            stringResource(if (drugToEdit != null) R.string.edit_drug else R.string.add_medication_title),
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = name.value,
            onValueChange = NameInputCallback(name),
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.drug_name)) },
            placeholder = { Text(stringResource(R.string.drug_name_hint)) },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        // DrugRowContent gets both unit states, since a drug-unit change can affect the dose unit,
        // and is invoked with this block's receiver.
        InputRow(stringResource(R.string.drug_amount), drugAmountText.value, DrugAmountInputCallback(drugAmountText)) {
            DrugRowContent(drugUnits, drugUnit, doseUnits, doseUnit)(this)
        }
        Spacer(Modifier.height(8.dp))
        InputRow(stringResource(R.string.volume), volumeText.value, VolumeTextInputCallback(volumeText)) {
            Text("ml")
        }
        Spacer(Modifier.height(8.dp))
        // The dose text is stored exactly as typed; it is parsed only when save is pressed.
        InputRow(stringResource(R.string.dose), doseText.value, { doseText.value = it }) {
            DropdownMenuField(if (drugUnit.intValue == 3) doseUnits[1] else doseUnits[0], doseUnit.value, { selected ->
                doseUnit.value = selected
            })
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = reference.value,
            onValueChange = ReferenceInputCallback(reference),
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.reference)) },
            placeholder = { Text(stringResource(R.string.reference_hint)) },
            minLines = 2
        )
        Spacer(Modifier.height(8.dp))
        // Tapping the row toggles the same favorite state that the switch sets directly.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = addDrugSheetToggleFavorite(favorite)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.favorite), modifier = Modifier.weight(1f))
            Switch(checked = favorite.value, onCheckedChange = addDrugSheetSetFavorite(favorite))
        }
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // onDismiss runs straight away in both cases; changed only picks the button's content.
            TextButton(onClick = onDismiss, content = if (changed) DiscardChangesButtonContent else CloseButtonContent)
            Spacer(Modifier.width(8.dp))
            Button(onClick = {
                val drugAmount = toClinicalDoubleOrNull(drugAmountText.value)
                val volume = toClinicalDoubleOrNull(volumeText.value)
                val defaultDose = toClinicalDoubleOrNull(doseText.value)
                if (name.value.isBlank()) {
                    Toast.makeText(context, context.getString(R.string.name_cannot_be_empty), Toast.LENGTH_SHORT).show()
                } else if (drugAmount == null || volume == null || defaultDose == null) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.drug_amount_volume_and_dose_cannot_be_empty),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    onSave(
                        Drug(
                            id = drugToEdit?.id ?: UUID.randomUUID(),
                            name = name.value.trim(),
                            doseUnit = doseUnit.value,
                            rateUnit = drug.rateUnit,
                            drugAmount = drugAmount,
                            volume = volume,
                            drugUnit = drugUnit.intValue,
                            defaultDose = defaultDose,
                            reference = reference.value,
                            favorite = favorite.value
                        )
                    )
                }
            }) {
                Text(stringResource(if (drugToEdit != null) R.string.save_changes else R.string.add_drug))
            }
        }
    }
}
