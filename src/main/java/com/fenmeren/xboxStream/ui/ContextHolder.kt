/*
 * Exposes an Android Context that may be null, so callers must handle its absence.
 */
package com.fenmeren.xboxStream.ui

import android.content.Context

interface ContextHolder {
    val context: Context?
}
