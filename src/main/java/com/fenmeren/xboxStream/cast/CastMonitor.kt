/*
 * Monitor built with a CastEventListener; CastStreamActivity calls start during onCreate.
 */
package com.fenmeren.xboxStream.cast

class CastMonitor(callback: CastEventListener) {

    fun start(){

    }
}
