/*
 * Shows a short toast confirming myDrugs.json was exported.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast

fun exportDrugsSuccessToast(context: Context) {
    Toast.makeText(context, "Exported myDrugs.json", Toast.LENGTH_SHORT).show()
}
