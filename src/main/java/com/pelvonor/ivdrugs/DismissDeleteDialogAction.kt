/*
 * Closes the delete dialog by setting its visibility flag to false, without deleting anything.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

internal class DismissDeleteDialogAction(
    private val showDeleteDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        showDeleteDialog.value = false
    }
}
