/*
 * Immutable 2D float vector whose operations each return a new Vector; equals compares components
 * with Float.compareTo, so NaN equals NaN and 0.0 differs from -0.0.
 */
package com.fenmeren.xboxStream.utils.views.analogview

import kotlin.math.sqrt

class Vector(val x: Float, val y: Float) {

    /**
     * Dividing by zero does not throw; the components become infinite or NaN.
     */
    fun divide(f: Float): Vector = scale(1 / f)

    fun length(): Float = sqrt(lengthSquared())

    fun lengthSquared(): Float = (x * x) + (y * y)

    operator fun minus(o: Vector): Vector = Vector(this.x - o.x, this.y - o.y)

    fun scale(f: Float): Vector = Vector(x * f, y * f)

    override fun equals(other: Any?): Boolean =
        if (this === other) true else when (other) {
            !is Vector -> false
            else -> x.compareTo(other.x) == 0 && y.compareTo(other.y) == 0
        }

    override fun hashCode(): Int = (x.hashCode() * 31) + y.hashCode()

    override fun toString(): String = "Vector(x=$x, y=$y)"

}
