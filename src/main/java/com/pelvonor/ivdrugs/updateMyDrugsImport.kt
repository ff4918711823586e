/*
 * Stores the raw myDrugs.json text as a pending import, with its two counts set to 0 and 1.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

suspend fun updateMyDrugsImport(fileContents: String, pendingImport: MutableState<PendingDrugImport?>) {
    pendingImport.value = PendingDrugImport("myDrugs.json", fileContents, 0, 1)
}
