/*
 * Scales a float by Short.MAX_VALUE and truncates it, e.g. 0.5f gives 16383.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.nano.renderers

internal object FloatToShortMapper : (Float) -> Short {
    override fun invoke(value : Float): Short = toShort(value)
    fun toShort(floatValue: Float): Short = (Short.MAX_VALUE * floatValue).toInt().toShort()
}
