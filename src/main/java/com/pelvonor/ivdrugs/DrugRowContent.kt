/*
 * Renders the drug-unit dropdown for an input row. It shows the unit at the stored index, and a
 * selection updates that index. When the choice moves onto or off the fourth unit, the dose unit
 * is reset as well.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DrugRowContent(
    private val drugUnits: List<String>,
    private val drugUnitIndexState: MutableIntState,
    private val doseUnits: List<List<String>>,
    private val doseUnitState: MutableState<String>,
) {
    @Composable
    operator fun invoke(inputRow: RowScope) {
        // Needs at least four drug units, two entries in doseUnits[0] and one in doseUnits[1].
        DropdownMenuField(
            drugUnits,
            drugUnits[drugUnitIndexState.intValue],
            { selectedDrugUnit ->
                // Switching to or away from the fourth drug unit resets the dose unit
                if (selectedDrugUnit == drugUnits[3] && drugUnitIndexState.intValue != 3) {
                    // For example, moving from index 0 to drugUnits[3] sets doseUnits[1][0], and
                    // picking drugUnits[3] again changes nothing.
                    doseUnitState.value = doseUnits[1][0]
                } else if (drugUnitIndexState.intValue == 3 && selectedDrugUnit != drugUnits[3]) {
                    doseUnitState.value = doseUnits[0][1]
                }
                // The index is set last because both checks compare against the previous index.
                drugUnitIndexState.intValue = drugUnits.indexOf(selectedDrugUnit)
            }
        )
    }
}
