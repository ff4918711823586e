/*
 * Shows a short toast telling the user the data format is invalid.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast

fun showInvalidDataFormatToast(context: Context) {
    Toast.makeText(context, "Invalid data format", Toast.LENGTH_SHORT).show()
}
