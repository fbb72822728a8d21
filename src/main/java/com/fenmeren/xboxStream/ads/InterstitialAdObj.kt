package com.fenmeren.xboxStream.ads

/**
 * popTime and both key names are optional and default to null.
 */
data class InterstitialAdObj(val adUnitIdRes: Int, val popTime: Long? = null, val minPopTimeRCKey: String? = null, val maxPopTimeRCKey: String? = null)
