/*
 * Builds a name:arguments key, re-serializing the arguments through a TreeMap so top-level keys
 * come out sorted.
 */
package com.altatix.chatagent

import com.altatix.client.Json
import java.util.TreeMap

object ToolSignature {
    fun of(name: String, arguments: String?): String {
        val canonical = if (arguments.isNullOrBlank()) "{}" else arguments
        val normalized = runCatching {
            Json.mapper.writeValueAsString(Json.mapper.readValue(canonical, TreeMap::class.java))
        }.getOrDefault(canonical)
        return "$name:$normalized"
    }
}
