package com.pdi.common.extensions

import org.json.JSONArray
import org.json.JSONObject

/** The value under [key] as text, or null when it is missing or null. */
fun Map<String, *>.getString(key: String): String? = this[key]?.toString()

/** The value under [key] as text, or [default] when it is missing or null. */
fun Map<String, *>.getString(key: String, default: String?): String? = getString(key) ?: default

/** The value under [key] as a boolean (a Boolean or the text "true"), or [default] when missing. */
fun Map<String, *>.getBoolean(key: String, default: Boolean): Boolean =
    when (val value = this[key]) {
        is Boolean -> value
        null -> default
        else -> value.toString().equals("true", ignoreCase = true)
    }

/** The nested map under [key] (a Map or a JSONObject), or null. */
@Suppress("UNCHECKED_CAST")
fun Map<String, *>.getMap(key: String): Map<String, Any?>? =
    when (val value = this[key]) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.asMap()
        else -> null
    }

/** "true" or "false". */
fun Boolean.toStringConst(): String = if (this) "true" else "false"

/** The object as a map; nested objects become maps and arrays lists, JSON null becomes null. */
fun JSONObject.asMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for (key in keys()) {
        map[key] = unwrap(opt(key))
    }
    return map
}

private fun unwrap(value: Any?): Any? =
    when (value) {
        is JSONObject -> value.asMap()
        is JSONArray -> (0 until value.length()).map { unwrap(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
