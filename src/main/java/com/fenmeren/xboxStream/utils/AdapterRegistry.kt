package com.fenmeren.xboxStream.utils

object AdapterRegistry {
    /** Adapters that reach a saved device again by its IP; any other must find it by name first. */
    private val directAdapters = setOf("xboxOne")

    fun requiresLookup(adapterName: String): Boolean = adapterName !in directAdapters
}
