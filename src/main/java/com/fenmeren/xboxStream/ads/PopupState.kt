/*
 * Three states a popup check can yield, one for premium users.
 */
package com.fenmeren.xboxStream.ads

enum class PopupState {
    USER_IS_PREMIUM, POP_OK, POP_IGNORE
}
