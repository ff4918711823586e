/*
 * Applies a batch of updated drugs to the user's list, then launches a save. It records the app's
 * version code under "drug_update_prompt_version", the same key DismissUpdatePromptAction writes,
 * and hides the update dialog.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConfirmDrugUpdatesAction(
    private val myDrugs: SnapshotStateList<Drug>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val preferencesManager: PreferencesManager,
    private val drugsToUpdate: MutableState<List<Drug>>,
    private val showUpdateDrugsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        drugsToUpdate.value.forEach { updatedDrug ->
            val index = myDrugs.indexOfFirst { it.name == updatedDrug.name }
            if (index != -1) {
                val oldDrug = myDrugs[index]
                // Copying the old id and favorite flag keeps id-based edit lookups and the user's
                // favorites intact after the update.
                myDrugs[index] = updatedDrug.copy(id = oldDrug.id, favorite = oldDrug.favorite)
            }
        }
        coroutineScope.launch {
            saveMyDrugs(context, myDrugs)
        }
        // If the package lookup throws, 0 is stored instead. toInt keeps only the low 32 bits of
        // the long version code.
        val versionCode = try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        } catch (e: Exception) {
            0
        }
        preferencesManager.saveInt("drug_update_prompt_version", versionCode)
        showUpdateDrugsDialog.value = false
    }
}
