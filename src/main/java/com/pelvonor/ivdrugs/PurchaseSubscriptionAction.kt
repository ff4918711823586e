/*
 * Starts the store's purchase flow with the "subs" argument, as a no-argument callback.
 */
package com.pelvonor.ivdrugs

class PurchaseSubscriptionAction(
    private val store: Store
) : () -> Unit {
    override operator fun invoke() {
        store.launchPurchaseFlow("subs")
    }
}
