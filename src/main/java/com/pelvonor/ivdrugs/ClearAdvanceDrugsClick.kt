/*
 * Click handler that launches a coroutine calling deleteFile on the advance drugs JSON file, then
 * shows a confirmation toast and triggers a data refresh on the main thread.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClearAdvanceDrugsClick(private val coroutineScope: CoroutineScope, private val context: Context, private val onDataRefresh: () -> Unit, private val showClearAdvanceDrugsDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            deleteFile(context, "myAdvanceDrugs.json")
            withContext(Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.advance_custom_drugs_cleared_successfully), Toast.LENGTH_SHORT).show()
                onDataRefresh()
            }
        }
        // Runs right after launching, so the dialog closes before the deletion, toast and refresh
        // finish.
        showClearAdvanceDrugsDialog.value = false
    }
}
