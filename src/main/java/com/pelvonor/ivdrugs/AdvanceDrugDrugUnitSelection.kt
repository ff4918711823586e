/*
 * Returns a callback that stores the chosen unit's position in drugUnits, or -1 when it is absent.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableIntState

internal fun advanceDrugEditorSelectDrugUnit(
    drugUnits: List<String>,
    drugUnit: MutableIntState
) = { selectedUnit: String ->
    drugUnit.intValue = drugUnits.indexOf(selectedUnit)
}
