/*
 * Wraps the Play Billing client in one shared instance whose suspend functions connect, query
 * in-app product details, launch purchases and check ownership. Each public call goes through
 * getConnectedBillingClient, which reuses a ready client or waits for a connection on the main
 * dispatcher and yields null when setup fails, so initialize must run first. Listener classes
 * complete CompletableDeferred values, which turns the billing callbacks into coroutine results. A
 * successful purchases query is cached until onPurchasesUpdated clears it, and bought items are
 * acknowledged and reported through the StatusCallback given to buyProduct.
 */
package com.fenmeren.xboxStream.ads

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.withContext

class InAppPurchasesManager : PurchasesUpdatedListener { //Singleton Instance Class for simple Callbacks

    companion object {
        /**
         * The lazy initializer reads SingletonHolder.instance, so every call returns the same
         * object, created on first access.
         */
        fun getInstance() = instanceLazy.value

        private object SingletonHolder {
            val instance = InAppPurchasesManager()
        }

        private val instanceLazy = lazy(InstanceInitializer)
        private object InstanceInitializer : () -> InAppPurchasesManager {
            override fun invoke(): InAppPurchasesManager = SingletonHolder.instance
        }
    }

    /**
     * True only after a query returned OK; while true, latestPurchasesResult holds that result and
     * lookups skip the billing service.
     */
    private var hasFetchedPurchases = false
    /**
     * Replaced on each buyProduct call; purchase updates and acknowledgement results are reported
     * to whichever callback was set last.
     */
    private lateinit var callback: StatusCallback
    private var billingClient: BillingClient? = null
    private var latestPurchasesResult: Purchase.PurchasesResult? = null

    fun initialize(context: Context) {
        // The manager itself is registered as the listener for purchase updates.
        billingClient =
            BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // Clears the cache so the next fetchPurchasesList or isProductPurchased call queries again
        // and sees this change.
        hasFetchedPurchases =
            false
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // Only PURCHASED entries are acknowledged; pending ones are skipped, and each
                // acknowledgement reports its own status with its sku.
                if (purchase.purchaseState != PurchaseState.PURCHASED)
                    continue
                val purchaseToken = purchase.purchaseToken
                val sku = purchase.sku
                acknowledgePurchase(purchaseToken, sku)
            }
        } else {
            // Any non-OK response, or OK with a null list, is reported with a null sku.
            callback.onStatusChanged(billingResult.responseCode, null)
        }
    }

    private class ConnectionStateListener(private val deferred: CompletableDeferred<Boolean>) :
        BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            // A disconnect before setup finishes resolves the wait as not connected; once the
            // deferred is completed, later complete calls have no effect.
            deferred.complete(false)
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                deferred.complete(true)
            else
                deferred.complete(false)
        }
    }

    private class SkuDetailsCallback(private val deferred: CompletableDeferred<Pair<BillingResult?, MutableList<SkuDetails>?>>) :
        SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(
            billingResult: BillingResult,
            skuDetailsList: MutableList<SkuDetails>?
        ) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                deferred.complete(Pair(billingResult, skuDetailsList))
            else
                deferred.complete(Pair(billingResult, skuDetailsList))
        }
    }

    private suspend fun getConnectedBillingClient() =
        withContext(Main) {
            // Example: a ready client is returned as is; if it is not ready and setup succeeds it
            // is returned; if setup fails the result is null, which callers turn into false or
            // BILLING_UNAVAILABLE.
            if (billingClient!!.isReady) billingClient else if (connectBillingClient()) billingClient else null
        }

    private suspend fun connectBillingClient() =
        withContext(Main) {
            val deferred = CompletableDeferred<Boolean>()
            billingClient!!.startConnection(
                ConnectionStateListener(
                    deferred
                )
            )
            // Suspends until the listener completes the deferred with true for an OK setup or
            // false otherwise.
            deferred.await()
        }

    suspend fun buyProduct(
        activity: AppCompatActivity,
        productDetails: SkuDetails,
        callback: StatusCallback
    ) = withContext(Main) {
        // Returns true once the flow is launched and false without a connection; the purchase
        // outcome arrives later through onPurchasesUpdated.
        getConnectedBillingClient()?.let { client ->
            this@InAppPurchasesManager.callback = callback
            client.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder().setSkuDetails(productDetails).build()
            )
            true
        } ?: false
    }

    suspend fun fetchProductsDetails(skuList: List<String?>): Pair<BillingResult?, MutableList<SkuDetails>?> {
        val deferred =
            CompletableDeferred<Pair<BillingResult?, MutableList<SkuDetails>?>>()
        val client = getConnectedBillingClient()
        // Without a connection this returns a BILLING_UNAVAILABLE result with an empty list
        // instead of null.
        return client?.let {
            val skuDetailsParams =
                SkuDetailsParams.newBuilder().setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP).build()
            it.querySkuDetailsAsync(
                skuDetailsParams,
                SkuDetailsCallback(deferred)
            )
            // Suspends until SkuDetailsCallback delivers the result and list, whatever the
            // response code.
            deferred.await()
        }
            ?: Pair(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build(),
                ArrayList()
            )
    }

    suspend fun fetchPurchasesList(): Purchase.PurchasesResult =
        withContext(Main) {
            // The cached result is returned without a query; the flag is only set after an OK
            // response.
            if (hasFetchedPurchases)
                return@withContext latestPurchasesResult!!
            val client = getConnectedBillingClient()
            client?.let {
                val purchasesResult = it.queryPurchases(BillingClient.SkuType.INAPP)
                // A non-OK result is still stored and returned but not marked cached, so the next
                // call queries again.
                if (purchasesResult.responseCode == BillingClient.BillingResponseCode.OK)
                    hasFetchedPurchases = true
                latestPurchasesResult = purchasesResult
                latestPurchasesResult!!
            }
                ?: Purchase.PurchasesResult(
                    BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                        .build(),
                    ArrayList()
                )
        }

    /**
     * Answers from the cache when present; otherwise fetches once and recurses into the cached
     * branch. Example: if the query fails the flag stays false and FAILED_TO_FETCH is returned.
     */
    suspend fun isProductPurchased(sku: String): PurchaseStatus = withContext(Main) {
        if (hasFetchedPurchases) {
            val list = latestPurchasesResult!!.purchasesList
            for (purchase in list) {
                if (purchase.sku == sku && purchase.purchaseState == PurchaseState.PURCHASED)
                    return@withContext PurchaseStatus.PURCHASED
            }
            return@withContext PurchaseStatus.DIDNT_PURCHASED
        }
        fetchPurchasesList()
        if (!hasFetchedPurchases)
            PurchaseStatus.FAILED_TO_FETCH
        else
            // the purchases are cached now, so this call answers from them
            isProductPurchased(sku)
    }

    private fun acknowledgePurchase(purchaseToken: String, sku: String) {
        val params: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // The acknowledgement response code, OK or not, goes to the current callback together with
        // the purchased sku.
        billingClient!!.acknowledgePurchase(params) {
            callback.onStatusChanged(it.responseCode, sku)
        }
    }

}
