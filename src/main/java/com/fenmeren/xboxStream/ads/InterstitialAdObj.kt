package com.fenmeren.xboxStream.ads

/**
 * popTime and both key names are optional and default to null. popTime, in seconds, is the fixed
 * time between pops; without it the remote config values under the two keys set it.
 */
data class InterstitialAdObj(val adUnitIdRes: Int, val popTime: Long? = null, val minPopTimeRCKey: String? = null, val maxPopTimeRCKey: String? = null)
