/*
 * Returns a callback that first hands the drug to onDelete and then hides the delete dialog.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal fun deleteConfirmAction(
    onDelete: (AdvanceDrug) -> Unit,
    drug: AdvanceDrug,
    showDeleteDialogState: MutableState<Boolean>
) = {
    onDelete(drug)
    showDeleteDialogState.value = false
}
