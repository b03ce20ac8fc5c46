/*
 * Stream mapping function: id 0 capitalises a string's first letter in the default locale, and
 * other ids take a map entry's key.
 */
package com.quavaren.wallaby

import java.util.Locale
import java.util.function.Function

class MainCommonActivityMapper(
    val classId: Int
) : Function<Any, String?> {

    override fun apply(value: Any): String? {
        return when (classId) {
            0 -> {
                val s = value as String
                s.substring(0, 1).uppercase(Locale.getDefault()) + s.substring(1)
            }

            else -> {
                (value as Map.Entry<*, *>).key as String?
            }
        }
    }
}
