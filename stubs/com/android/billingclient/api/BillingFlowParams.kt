// Stand-in for the billing client's purchase flow request (not served here); the stand-in flow
// buys nothing, so it carries nothing.
package com.android.billingclient.api

class BillingFlowParams private constructor() {
    class Builder internal constructor() {
        fun setSkuDetails(skuDetails: SkuDetails) = this

        fun build() = BillingFlowParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
