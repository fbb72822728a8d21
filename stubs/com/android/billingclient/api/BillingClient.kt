// Stand-in for the store's billing client (not served here). It answers UNPAID: connecting
// succeeds, every asked sku has a price, but no purchase exists unless a test puts its sku in
// purchasedSkus, and a billing flow started by the app buys nothing (the listener gets
// USER_CANCELED on the main thread). A test may make the service unreachable (unavailable).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    var isReady = false
        get() = field && !unavailable
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(result(if (unavailable) BillingResponseCode.BILLING_UNAVAILABLE else BillingResponseCode.OK))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Handler(Looper.getMainLooper()).post {
            listener?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        }
        return result(BillingResponseCode.OK)
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skus.filterNotNull().map { SkuDetails(it, "$1.99") }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details.toMutableList())
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(
        result(BillingResponseCode.OK),
        purchasedSkus.map { Purchase(it, "token-$it", Purchase.PurchaseState.PURCHASED) }
    )

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    companion object {
        /** Test hook: the skus a test has bought; nothing in the app writes it. */
        @JvmStatic
        val purchasedSkus: MutableSet<String> = LinkedHashSet()

        /** Test hook: the billing service cannot be reached; nothing in the app writes it. */
        @JvmStatic
        var unavailable = false

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
