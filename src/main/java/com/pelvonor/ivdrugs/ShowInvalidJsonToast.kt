/*
 * Shows a long toast, unlike the others, saying the Advance Drugs JSON is invalid.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast

fun showInvalidJsonToast(context: Context) {
    Toast.makeText(context, "Invalid JSON format for Advance Drugs", Toast.LENGTH_LONG).show()
}
