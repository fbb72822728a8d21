// Stand-in for the billing client's product query (not served here): the asked skus.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skus: List<String?>) {
    class Builder internal constructor() {
        private var skus: List<String?> = emptyList()

        fun setSkusList(skus: List<String?>) = apply { this.skus = skus }

        fun setType(skuType: String) = this

        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
