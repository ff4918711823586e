/*
 * Passes the bound drug to the delete callback, then hides the dialog by setting its visibility
 * flag to false.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteAction(
    private val onDeleteDrug: (Drug) -> Unit,
    private val drug: Drug,
    private val showDeleteDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        onDeleteDrug(drug)
        showDeleteDialog.value = false
    }
}
