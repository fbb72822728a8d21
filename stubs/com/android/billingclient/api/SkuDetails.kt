// Stand-in for the billing client's product details (not served here): sku and shown price.
package com.android.billingclient.api

class SkuDetails(val sku: String, val price: String)
