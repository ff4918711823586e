/*
 * Shows a long toast saying the drug file is not valid JSON.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast

suspend fun showInvalidDrugsJson(context: Context) {
    Toast.makeText(context, "Invalid JSON format for Drugs", Toast.LENGTH_LONG).show()
}
