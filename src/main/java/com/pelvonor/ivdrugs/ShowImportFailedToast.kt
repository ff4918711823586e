/*
 * Shows a short toast saying the import failed, hinting at an invalid file.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast

fun showImportFailedToast(context: Context) {
    Toast.makeText(context, "Import failed. Invalid file?", Toast.LENGTH_SHORT).show()
}
