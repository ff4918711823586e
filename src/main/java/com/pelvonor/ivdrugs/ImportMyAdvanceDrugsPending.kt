/*
 * Records a pending import of myAdvanceDrugs.json with no usable drugs, counting the whole file as
 * one corrupted entry.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

fun importMyAdvanceDrugsPending(
    fileContents: String,
    pendingImport: MutableState<PendingDrugImport?>
) {
    pendingImport.value = PendingDrugImport(
        fileName = "myAdvanceDrugs.json",
        fileContents = fileContents,
        total = 0,
        corrupted = 1
    )
}
