package com.fenmeren.xboxStream.storage.json

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The type ArrayList<T>, which Gson needs to read a stored list back with its element class.
 */
class ListTypeToken<T>(private val clazz: Class<T>) : ParameterizedType {
    override fun getActualTypeArguments(): Array<Type> = arrayOf(clazz)

    override fun getRawType(): Type = ArrayList::class.java

    override fun getOwnerType(): Type? = null
}
