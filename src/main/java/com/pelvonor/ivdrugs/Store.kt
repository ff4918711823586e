/*
 * Wraps the Play Billing client to sell one subscription and to track a one-time upgrade, and
 * exposes the resulting premium flags as Compose state that is also saved to SharedPreferences.
 * Creating the object builds the client and connects it. When setup succeeds, it loads the
 * subscription details, refreshes ownership from the store and then notifies the listener, in that
 * order. Purchases made through launchPurchaseFlow come back through onPurchasesUpdated and then
 * handlePurchase, which acknowledges new purchases and sets the matching flag. The flags start
 * from their saved values, so premium status is known before billing answers.
 */
package com.pelvonor.ivdrugs

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Store(
    private val context: Context,
    var purchaseListener: PurchaseListener
) : PurchasesUpdatedListener {

    /**
     * Assigned in setupBillingClient, which runs from init, so every other method can rely on it
     * being set.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Holds the keys "update_full_version" and "subscription", which mirror isPurchase and
     * isSubscription.
     */
    private val preference: SharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE)

    /**
     * Stays null until the first successful product query, and only updateProductDetails replaces
     * it; because it is Compose state, UI that reads it recomposes when it arrives.
     */
    var subscriptionProducts by mutableStateOf<List<ProductDetails>?>(null)
        private set
    /**
     * Seeded from the saved preference so the stored premium state holds after a restart until
     * billing reports otherwise.
     */
    var isPurchase by mutableStateOf(preference.getBoolean("update_full_version", false))
    var isSubscription by mutableStateOf(preference.getBoolean("subscription", false))

    init {
        setupBillingClient()
    }

    /**
     * Either flag alone is enough to count as premium.
     */
    fun isPremiumUser(): Boolean =
        isPurchase || isSubscription

    private fun setupBillingClient() {
        // Pending purchases are enabled for one-time products, so a purchase may arrive in the
        // PENDING state; handlePurchase ignores that state.
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enableAutoServiceReconnection()
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()

        connectBillingClient()
    }

    private fun connectBillingClient() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The three steps run in sequence on the main thread, so the listener hears
                    // about setup only after the products and flags are loaded; any non-OK setup
                    // result does nothing here.
                    CoroutineScope(Dispatchers.Main).launch {
                        updateProductDetails()
                        checkExistingPurchases()
                        purchaseListener.onBillingSetupFinished()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Asks only for the product id "subscription" as a SUBS product; if the query fails, the
     * previous list is kept.
     */
    suspend fun updateProductDetails() {
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("subscription")
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        )

        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        val (billingResult, productDetailsResult) = queryProductDetails(params)

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            subscriptionProducts = productDetailsResult.productDetailsList
        }
    }

    /**
     * Turns the callback API into a suspend call by resuming the coroutine with both results from
     * the callback.
     */
    private suspend fun queryProductDetails(params: QueryProductDetailsParams): Pair<BillingResult, QueryProductDetailsResult> =
        suspendCoroutine { continuation ->
            billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsResult ->
                continuation.resume(Pair(billingResult, productDetailsResult))
            }
        }

    /**
     * Takes the first product and its first offer; the pricing helpers and the purchase flow all
     * use this same offer, so the price shown matches the offer bought.
     */
    private fun selectedSubscriptionOffer(): ProductDetails.SubscriptionOfferDetails? =
        subscriptionProducts?.firstOrNull()?.subscriptionOfferDetails?.firstOrNull()

    /**
     * A phase priced at 0 micros counts as a free trial; for example, phases [0 micros, 4,990,000
     * micros] give true.
     */
    fun subscriptionHasFreeTrial(): Boolean =
        selectedSubscriptionOffer()?.pricingPhases?.pricingPhaseList?.any { it.priceAmountMicros == 0L } == true

    /**
     * Uses the last paid phase; with phases [0 micros, 4,990,000 micros for "P1M"], this returns
     * the second phase's formatted price and null if every phase is free or no offer is loaded.
     */
    fun subscriptionDisplayPrice(): String? =
        selectedSubscriptionOffer()
            ?.pricingPhases
            ?.pricingPhaseList
            ?.lastOrNull { it.priceAmountMicros > 0L }
            ?.formattedPrice

    fun subscriptionBillingPeriod(): String? =
        selectedSubscriptionOffer()
            ?.pricingPhases
            ?.pricingPhaseList
            ?.lastOrNull { it.priceAmountMicros > 0L }
            ?.billingPeriod

    /**
     * Only SUBS is handled, and it returns without doing anything if the product details or offer
     * token have not been loaded yet.
     */
    fun launchPurchaseFlow(productType: String) {
        if (productType == BillingClient.ProductType.SUBS) {
            val subscription = subscriptionProducts?.takeIf { it.isNotEmpty() }?.first() ?: return
            val offerToken = selectedSubscriptionOffer()?.offerToken ?: return

            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(subscription)
                    .setOfferToken(offerToken)
                    .build()
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            // Requires the constructor's context to be an Activity, or this cast throws
            // ClassCastException.
            val activity = context as Activity
            billingClient.launchBillingFlow(activity, billingFlowParams)
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // An OK result with a null list goes to the failure branch.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            purchaseListener.onPurchaseCancelled()
        } else {
            purchaseListener.onPurchaseFailed()
        }
    }

    /**
     * Purchases in any state other than PURCHASED, such as PENDING, are ignored. The listener
     * hears of success before acknowledgement, and purchases that are already acknowledged leave
     * the flags unchanged here.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            purchaseListener.onPurchaseSuccess(purchase)
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Only the first product id of the purchase decides which flag is set.
                        if (purchase.products.firstOrNull() == "update_full_version") {
                            isPurchase = true
                            preference.edit {
                                putBoolean("update_full_version", isPurchase)
                            }
                            Log.d("purchase", "purchase success")
                        } else if (purchase.products.firstOrNull() == "subscription") {
                            isSubscription = true
                            preference.edit {
                                putBoolean("subscription", isSubscription)
                            }
                            Log.d("purchase", "subscription success")
                        }

                        // Called only after acknowledgement succeeds; a failed acknowledgement
                        // gives no callback.
                        purchaseListener.onPurchaseAcknowledged()
                    }
                }
            }
        }
    }

    /**
     * Each flag is overwritten only when its own query returns OK, so a failed query keeps the
     * stored value. Any purchased one-time product sets isPurchase, whatever its id.
     */
    suspend fun checkExistingPurchases() {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        val (billingResult, purchases) = queryPurchases(params)

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // If nothing is in the PURCHASED state, the flag and its saved value are reset to
            // false.
            isPurchase = purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            preference.edit {
                putBoolean("update_full_version", isPurchase)
            }
        }

        val subsParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        val (subBillingResult, subsPurchases) = queryPurchases(subsParams)

        if (subBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // A subscription that has lapsed no longer appears, so this sets the flag back to
            // false.
            isSubscription =
                subsPurchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            preference.edit {
                putBoolean("subscription", isSubscription)
            }
        }
    }

    /**
     * The same callback-to-suspend bridge as queryProductDetails, used for both product types.
     */
    private suspend fun queryPurchases(params: QueryPurchasesParams): Pair<BillingResult, List<Purchase>> =
        suspendCoroutine { continuation ->
            billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
                continuation.resume(Pair(billingResult, purchases))
            }
        }

    /**
     * onBillingSetupFinished fires only after a successful connection and the refresh; the other
     * callbacks follow purchase results.
     */
    interface PurchaseListener {
        fun onPurchaseSuccess(purchase: Purchase)
        fun onBillingSetupFinished()
        fun onPurchaseFailed()
        fun onPurchaseCancelled()
        fun onPurchaseAcknowledged()
    }
}
