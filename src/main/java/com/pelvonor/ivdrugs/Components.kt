/*
 * Shared Compose input widgets for the calculator screens: a number field with trailing unit
 * content, a dropdown button, a slider whose upper bound the user types, and the drop-factor
 * editor. Each widget keeps only its own passing UI state, such as whether the menu is open or the
 * raw field text, in remember. Everything else goes upward through callbacks, so the caller owns
 * the real values and must pass updated ones back in. DrugFactorView builds on InputRow and writes
 * straight into a MutableIntState that the caller shares with its rate calculation.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * A labelled number field with its unit or unit picker after it. Callers name the Done action
 * either onDone or onImeAction; both run on the keyboard's Done key.
 */
@Composable
fun InputRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit = {},
    onImeAction: () -> Unit = onDone,
    onFocusChanged: (Boolean) -> Unit = {},
    errorText: String? = null,
    trailingContent: @Composable RowScope.() -> Unit = {}
) {
    // Because onImeAction defaults to onDone, a caller passing only one of them gets it on Done;
    // if both are passed, only onImeAction runs and onDone is ignored.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A non-null errorText both marks the field as an error and becomes its supporting text;
        // null leaves no supporting line at all.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { onFocusChanged(it.isFocused) },
            label = { Text(label) },
            isError = errorText != null,
            supportingText = errorText?.let { { Text(it) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onImeAction() })
        )
        // The trailing content runs in RowScope, so it may use weight; the text field already
        // takes weight 1f of the width left over.
        Spacer(Modifier.width(8.dp))
        trailingContent()
    }
}

/** A button showing the selected option; tapping it opens a menu of all options. */
@Composable
fun DropdownMenuField(
    options: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit
) {
    // The open flag lives only in this composable, and picking an item closes the menu before the
    // callback runs. selectedOption need not be one of options, and an empty list opens an empty
    // menu.
    val expanded = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded.value = true }) {
            Text("$selectedOption \u25BE")
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        expanded.value = false
                        onOptionSelected(option)
                    }
                )
            }
        }
    }
}

/** A slider from 0 to maxValue, with a field to change that maximum. */
@Composable
fun SliderWithMaxInput(
    value: Float,
    onValueChange: (Float) -> Unit,
    maxValue: Float,
    onMaxValueChange: (Float) -> Unit
) {
    // A zero, negative or unreadable maximum would give the slider an empty range.
    val max = maxValue.takeIf { it > 0f && it.isFinite() } ?: 1f
    // Keyed on maxValue, so once the caller stores a new maximum the field text is rebuilt from it
    // through formatClinicalValue, while text that does not parse to a positive number stays in
    // the field and never reaches onMaxValueChange.
    val maxText = remember(maxValue) { mutableStateOf(formatClinicalValue(maxValue.toDouble())) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The thumb is clamped into 0..max, so lowering the maximum below the current value draws
        // the thumb at the end without changing the caller's value; only dragging calls
        // onValueChange.
        Slider(
            value = value.coerceIn(0f, max),
            onValueChange = onValueChange,
            valueRange = 0f..max,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
        // This field has no keyboardActions handler of its own, unlike InputRow.
        OutlinedTextField(
            value = maxText.value,
            onValueChange = {
                maxText.value = it
                it.toClinicalDoubleOrNull()?.takeIf { newMax -> newMax > 0.0 }?.let { newMax ->
                    onMaxValueChange(newMax.toFloat())
                }
            },
            modifier = Modifier.width(96.dp),
            label = { Text("Max") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done)
        )
    }
}

/**
 * The drop factor in gtt/ml. Only the gtt/min rate unit (index 2) uses it; onChange lets the
 * caller recompute with the new factor.
 */
@Composable
fun DrugFactorView(
    dropFactor: MutableIntState,
    rateUnit: MutableIntState,
    onChange: () -> Unit
) {
    // Keyed on the factor, so a factor set elsewhere (the first drip tap) shows here, while an
    // emptied field stays empty until a number is typed.
    val text = remember(dropFactor.intValue) { mutableStateOf(dropFactor.intValue.toString()) }
    Column(modifier = Modifier.fillMaxWidth()) {
        // Every edit calls onChange, even when the text is not an Int. Text that trims to an Int,
        // including 0, is written to dropFactor; anything else leaves the previous factor in
        // place, e.g. "20." keeps 20, while the error check runs separately on the raw text.
        InputRow(
            label = stringResource(R.string.drop_factor_gtts_ml),
            value = text.value,
            onValueChange = {
                text.value = it
                it.trim().toIntOrNull()?.let { factor -> dropFactor.intValue = factor }
                onChange()
            },
            errorText = if (text.value.isNotEmpty() && !isPositiveClinicalValue(text.value)) {
                stringResource(R.string.required_positive_value)
            } else {
                null
            },
            trailingContent = { Text("gtt/ml") }
        )
        Text(
            stringResource(R.string.drop_factor_info),
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall
        )
        // rateUnit is read on each recomposition, so switching the unit elsewhere shows or hides
        // this warning at once.
        if (rateUnit.intValue != 2) {
            Text(
                stringResource(R.string.drop_factor_only_works_with_gtt_min),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
