/*
 * Saves the drug from the add/edit sheet: when drugToEdit holds a drug, the list entry with that
 * drug's id is replaced, otherwise newDrug is appended. The list is then re-sorted, persisted in a
 * coroutine, a toast is shown, and the sheet is closed.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddOrEditDrugHandler(
    private val myDrugs: SnapshotStateList<Drug>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onDismissAddDrugSheet: () -> Unit,
    private val drugToEdit: MutableState<Drug?>,
) : (Drug) -> Unit {
    override fun invoke(newDrug: Drug) {
        if (drugToEdit.value != null) {
            // The lookup uses the id of drugToEdit, not newDrug. If no entry matches, nothing is
            // replaced, but the sort, save, toast and dismiss still run.
            val index = myDrugs.indexOfFirst { it.id == drugToEdit.value!!.id }
            if (index != -1) {
                myDrugs[index] = newDrug
            }
        } else {
            myDrugs.add(newDrug)
        }
        sortMyDrugs(myDrugs)
        // The save is launched on coroutineScope instead of running inline, so it is given the
        // list as it stands after the sort.
        coroutineScope.launch {
            saveMyDrugs(context, myDrugs)
        }
        Toast.makeText(context, context.getString(R.string.drug_added_successfully), Toast.LENGTH_SHORT).show()
        onDismissAddDrugSheet()
    }
}
