/*
 * Shows a short toast telling the user that the export failed.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast

fun showExportFailedToast(context: Context) {
    Toast.makeText(context, "Export failed", Toast.LENGTH_SHORT).show()
}
