// Stand-in for the billing client's call result (not served here): a response code.
package com.android.billingclient.api

class BillingResult private constructor(val responseCode: Int) {
    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK

        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }

        fun build() = BillingResult(responseCode)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
