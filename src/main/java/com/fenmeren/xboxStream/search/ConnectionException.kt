package com.fenmeren.xboxStream.search

import com.fenmeren.xboxStream.userinteraction.UserInteractionBundle

/**
 * Result of a failed connection, holding the exception and the user interactions bundle, if any
 */
data class ConnectionException(val exception: Exception? = null, var interactionsBundle: UserInteractionBundle? = null)
