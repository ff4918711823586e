/*
 * Saves a drug submitted from the add-drug sheet. When an edit target is set, the entry with that
 * id is replaced; otherwise the drug is appended. In both cases the list is sorted, saved in a
 * coroutine, a toast is shown and the sheet is dismissed.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddDrugAction(
    private val myAdvanceDrug: SnapshotStateList<AdvanceDrug>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onDismissAddDrugSheet: () -> Unit,
    private val drugToEdit: MutableState<AdvanceDrug?>,
) : (AdvanceDrug) -> Unit {
    override fun invoke(newDrug: AdvanceDrug) {
        if (getDrugToEdit(drugToEdit) != null) {
            // Find the index of the drug being edited by its id
            val existingIndex = myAdvanceDrug.indexOfFirst { 
                it.id == getDrugToEdit(drugToEdit)!!.id
            }
            // If no entry has the edited id, nothing is replaced or added, but the sort, save,
            // toast and dismiss below still run.
            if (existingIndex != -1) {
                myAdvanceDrug[existingIndex] = newDrug
            }
        } else {
            myAdvanceDrug.add(newDrug)
        }
        sortMyDrugs(myAdvanceDrug)
        // launch returns at once, so the toast and dismissal do not wait for the save to finish.
        coroutineScope.launch {
            saveMyAdvanceDrugs(context, myAdvanceDrug)
        }
        Toast.makeText(context, context.getString(R.string.drug_added_successfully), Toast.LENGTH_SHORT).show()
        onDismissAddDrugSheet()

    }
}
