/*
 * Records a pending import of myAdvanceDrugs.json without applying it; for 10 drugs with 7 valid,
 * total becomes 7 and corrupted 3.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

fun importMyAdvanceDrugsPartial(
    fileContents: String,
    validCount: Int,
    drugs: Array<AdvanceDrug>,
    pendingImport: MutableState<PendingDrugImport?>
) {
    pendingImport.value = PendingDrugImport(
        fileName = "myAdvanceDrugs.json",
        fileContents = fileContents,
        total = validCount,
        corrupted = drugs.size - validCount
    )
}
