/*
 * Records a pending myDrugs.json import with the valid count and the rest of the array size; for
 * example, 10 drugs with 7 valid give 7 and 3.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

suspend fun updateMyDrugsImportCount(
    fileContents: String,
    validCount: Int,
    drugs: Array<Drug>,
    pendingImport: MutableState<PendingDrugImport?>
) {
    pendingImport.value = PendingDrugImport(
        "myDrugs.json",
        fileContents,
        validCount,
        drugs.size - validCount
    )
}
