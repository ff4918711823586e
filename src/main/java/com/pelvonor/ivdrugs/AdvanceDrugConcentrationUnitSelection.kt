/*
 * Returns a callback that stores the chosen unit's index in concentrationUnits; a name missing
 * from the list stores -1.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableIntState

internal fun advanceDrugEditorSelectConcentrationUnit(
    concentrationUnits: List<String>,
    desiredConcentrationUnit: MutableIntState
) = { selectedUnit: String ->
    desiredConcentrationUnit.intValue = concentrationUnits.indexOf(selectedUnit)
}
