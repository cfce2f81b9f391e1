// Stand-in for the maker's com.altatix.ai.agent module, which no registry serves: only the members
// this library calls.
package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

data class ToolCall(val id: String, val name: String, val arguments: JsonNode)

/** What calling a tool may do to the world. */
enum class ToolEffect(val acts: Boolean) {
    READ(false),
    WRITE(true),
}

enum class ToolStatus { SUCCESS, REFUSED, FAILED, UNKNOWN }

/** One typed piece of a result beside its text, told apart by [kind]. */
data class ToolOutput(val kind: String, val value: Any?)

/** A read the model asked for, with the reply's own words as its [reason]. */
data class ToolRead(val name: String, val arguments: String, val reason: String?)

class ToolResult(
    val text: String,
    val status: ToolStatus = ToolStatus.SUCCESS,
    val summary: String = "",
    val outputs: List<ToolOutput> = emptyList(),
)
