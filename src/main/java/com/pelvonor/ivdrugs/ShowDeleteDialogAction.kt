/*
 * Opens the delete dialog by setting its visibility flag to true; nothing else changes.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class ShowDeleteDialogAction(
    private val showDeleteDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        showDeleteDialog.value = true
    }
}
