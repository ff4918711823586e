/*
 * Returns a callback that stores the chosen unit's position in rateUnits, or -1 when it is absent.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableIntState

internal fun advanceDrugEditorSelectRateUnit(
    rateUnits: List<String>,
    rateUnit: MutableIntState
) = { selectedUnit: String ->
    rateUnit.intValue = rateUnits.indexOf(selectedUnit)
}
