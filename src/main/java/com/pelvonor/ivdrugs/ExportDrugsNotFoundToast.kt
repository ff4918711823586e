/*
 * Shows a short toast saying myDrugs.json was not found.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast

fun exportDrugsNotFoundToast(context: Context) {
    Toast.makeText(context, "File not found: myDrugs.json", Toast.LENGTH_SHORT).show()
}
