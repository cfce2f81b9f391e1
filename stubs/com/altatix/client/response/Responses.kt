// Stand-in for the maker's com.altatix.client.response module, which no registry serves: only the
// members this library calls.
package com.altatix.client.response

/** A card the client draws, of [type]. */
data class WidgetResponse(val id: String, val type: String, val title: String, val data: Map<String, Any?>)

/** Lines [startLine] to [endLine] of [file], both included. */
data class CodeLocation(val file: String, val startLine: Int, val endLine: Int)

/** One tool call as the chat records it: its [input] JSON, whether it succeeded, and what it located. */
data class ToolCallResponse(
    val name: String,
    val input: String,
    val isSuccessful: Boolean?,
    val locations: List<CodeLocation> = emptyList(),
)
