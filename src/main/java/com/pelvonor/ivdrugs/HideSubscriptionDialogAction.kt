/*
 * Closes the subscription dialog by clearing the shared flag that controls its visibility.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableState

class HideSubscriptionDialogAction(
    private val showSubscriptionDialog: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showSubscriptionDialog.value = false
    }
}
