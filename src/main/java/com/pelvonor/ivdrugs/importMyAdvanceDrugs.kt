/*
 * Imports an advance-drug JSON file from a content Uri. The text is read in full, then chosen by
 * size and parse result: large files go to the pending-import helper unparsed, while parsed arrays
 * go to the partial-import helper with their valid count. Other outcomes show a toast. All helper
 * and toast calls switch to Dispatchers.Main first.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importMyAdvanceDrugs(
    context: Context,
    uri: Uri,
    pendingImport: MutableState<PendingDrugImport?>
) {
    try {
        // A null stream from the resolver ends the import silently, with no toast.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        inputStream.use { stream ->
            val fileContents = stream.bufferedReader().use { it.readText() }

            try {
                // Check file size first
                if (fileContents.toByteArray().size > 1_000_000) {
                    withContext(Dispatchers.Main) {
                        importMyAdvanceDrugsPending(fileContents, pendingImport)
                    }
                    // Inside the inline use lambda, this return leaves the whole function and
                    // still closes the stream.
                    return
                }

                val gson = Gson()
                val drugs = gson.fromJson(fileContents, Array<AdvanceDrug>::class.java)

                if (drugs != null) {
                    // Invalid entries are only counted, not removed; the full array is passed on
                    // along with the count.
                    val validDrugs = drugs.count { it.isValidForImport() }
                    withContext(Dispatchers.Main) {
                        importMyAdvanceDrugsPartial(fileContents, validDrugs, drugs, pendingImport)
                    }
                } else {
                    // A null result comes from Gson when there is no JSON value at all, as with an
                    // empty file.
                    withContext(Dispatchers.Main) {
                        showInvalidDataFormatToast(context)
                    }
                }
            } catch (e: JsonSyntaxException) {
                withContext(Dispatchers.Main) {
                    showInvalidJsonToast(context)
                }
            }
        }
    } catch (e: Exception) {
        // Read errors and any other non-syntax failure land here and are logged before the toast.
        Log.e("SettingView", "Import failed for myAdvanceDrugs.json", e)
        withContext(Dispatchers.Main) {
            showImportFailedToast(context)
        }
    }
}
