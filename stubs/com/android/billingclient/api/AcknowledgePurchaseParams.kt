// Stand-in for the billing client's acknowledge request (not served here); the stand-in
// acknowledges every purchase, so it carries nothing.
package com.android.billingclient.api

class AcknowledgePurchaseParams private constructor() {
    class Builder internal constructor() {
        fun setPurchaseToken(purchaseToken: String) = this

        fun build() = AcknowledgePurchaseParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
