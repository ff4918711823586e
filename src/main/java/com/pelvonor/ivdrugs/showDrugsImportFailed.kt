/*
 * Shows a short toast reporting a failed drug import, suggesting an invalid file.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast

suspend fun showDrugsImportFailed(context: Context) {
    Toast.makeText(context, "Import failed. Invalid file?", Toast.LENGTH_SHORT).show()
}
