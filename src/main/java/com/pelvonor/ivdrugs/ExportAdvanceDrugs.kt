/*
 * Copies the app's private advance drugs JSON file to a user-chosen document URI, reporting
 * success, a missing file or a failure by toast.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportAdvanceDrugs(context: Context, uri: Uri) {
    try {
        // A null stream from the resolver skips the block, so nothing is written or shown.
        context.contentResolver.openOutputStream(uri)?.use { output ->
            val file = File(context.filesDir, "myAdvanceDrugs.json")

            if (file.exists()) {
                output.write(file.readBytes())
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Exported myAdvanceDrugs.json", Toast.LENGTH_SHORT).show()
                }
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "File not found: myAdvanceDrugs.json", Toast.LENGTH_SHORT).show()
                }
            }
        }
    } catch (e: Exception) {
        // Any exception, whether from opening the stream or reading the file, is logged and
        // reported instead of thrown.
        Log.e("SettingView", "Export failed for myAdvanceDrugs.json", e)
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Export failed", Toast.LENGTH_SHORT).show()
        }
    }
}
