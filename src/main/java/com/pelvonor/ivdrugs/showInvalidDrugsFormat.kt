/*
 * Shows a short toast saying the imported drug data has an invalid format.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast

suspend fun showInvalidDrugsFormat(context: Context) {
    Toast.makeText(context, "Invalid data format", Toast.LENGTH_SHORT).show()
}
