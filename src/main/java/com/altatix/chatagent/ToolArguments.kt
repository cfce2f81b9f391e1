package com.altatix.chatagent

import tools.jackson.databind.JsonNode

/**
 * Null-safe, type-tolerant extractors for tool-call arguments.
 *
 * Values of the wrong type, blank strings and JSON null are treated as
 * "missing": the helpers return null instead of throwing.
 */

/** `JsonNode["name"]?.asString()` that tolerates JSON null and blank values; the result is trimmed. */
fun JsonNode.string(name: String): String? {
    val node = get(name) ?: return null
    if (node.isNull) return null
    val trimmed = node.asString()?.trim() ?: return null
    return if (trimmed.isBlank()) null else trimmed
}

/** Reads an int tolerant of number / numeric-string / JSON null. Returns null for everything else. */
fun JsonNode.int(name: String): Int? {
    val node = get(name) ?: return null
    // Fractional numbers such as 2.9 are truncated to 2 rather than rejected.
    if (node.isNumber) return node.asInt()
    // Numeric strings must be plain integers: " 7" and "2.5" yield null, since toIntOrNull neither
    // trims nor rounds.
    if (node.isString) return node.asString().toIntOrNull()
    return null
}
