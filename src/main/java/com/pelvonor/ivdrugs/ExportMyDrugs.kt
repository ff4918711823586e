/*
 * Copies the app's private myDrugs.json into the document at the given URI, then reports success,
 * a missing file or any caught failure with a toast shown on the main thread.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportMyDrugs(context: Context, uri: Uri) {
    try {
        // If the resolver returns null, this block is skipped and no toast is shown.
        context.contentResolver.openOutputStream(uri)?.use { outputStream ->
            val file = File(context.filesDir, "myDrugs.json")
            if (file.exists()) {
                outputStream.write(file.readBytes())
                withContext(Dispatchers.Main) { exportDrugsSuccessToast(context) }
            } else {
                withContext(Dispatchers.Main) { exportDrugsNotFoundToast(context) }
            }
        }
    } catch (e: Exception) {
        Log.e("SettingView", "Export failed for myDrugs.json", e)
        withContext(Dispatchers.Main) { showExportFailedToast(context) }
    }
}
