/*
 * Controller built with a CastCallback; CastStreamActivity calls start during onCreate.
 */
package com.fenmeren.xboxStream.cast

class CastSessionController(callback: CastCallback) {

    fun start(){

    }

}
