/*
 * Result of a purchase check, including a failed fetch.
 */
package com.fenmeren.xboxStream.ads

enum class PurchaseStatus{
    PURCHASED,
    DIDNT_PURCHASED,
    FAILED_TO_FETCH
}
