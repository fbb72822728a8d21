/*
 * One log row: its text plus headline or segment style.
 */
package com.fenmeren.xboxStream.log

data class LogDialogItem(val type: LogItemType, val text : String)
