/*
 * Returns a callback that stores the chosen dose unit's name itself, not an index.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal fun advanceDrugEditorSelectDoseUnit(
    doseUnit: MutableState<String>
) = { selectedUnit: String ->
    doseUnit.value = selectedUnit
}
