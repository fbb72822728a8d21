/*
 * Empty listener interface; CastStreamActivity implements it and passes itself to CastMonitor.
 */
package com.fenmeren.xboxStream.cast

interface CastEventListener {


}
