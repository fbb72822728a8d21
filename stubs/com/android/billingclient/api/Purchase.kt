// Stand-in for the billing client's purchase record (not served here), and the result of a
// purchases query.
package com.android.billingclient.api

class Purchase(val sku: String, val purchaseToken: String, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(private val billingResult: BillingResult, val purchasesList: List<Purchase>) {
        val responseCode: Int
            get() = billingResult.responseCode
    }
}
