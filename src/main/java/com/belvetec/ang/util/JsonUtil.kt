/*
 * Wraps one shared Gson instance for lenient JSON parsing and serialising.
 */
package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object JsonUtil {
    private val gson = Gson()

    /** Null for blank, malformed or non-object JSON. */
    fun parseString(text: String?): JsonObject? =
        runCatching { JsonParser.parseString(text.orEmpty()).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull()

    /**
     * Any Gson exception becomes null instead of reaching the caller.
     */
    fun <T> fromJson(json: String, cls: Class<T>): T? = runCatching { gson.fromJson(json, cls) }.getOrNull()

    /**
     * A null source serialises to the text null.
     */
    fun toJson(src: Any?): String = gson.toJson(src)
}
