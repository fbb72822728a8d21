/*
 * Marker for connection listeners that adds nothing beyond ContextHolder's context.
 */
package com.fenmeren.xboxStream.ui

interface ConnectionListener : ContextHolder
