package com.altatix.chatagent.score

import com.altatix.client.response.ToolCallResponse

/**
 * The evidence a call has to return for a fixture to accept it: a successful call to one of [tools]
 * that also satisfies [on].
 */
class Wanted(
    val what: String,
    val tools: Set<String>,
    private val on: (ToolCallResponse) -> Boolean = { true },
) {
    // A call whose success status is null never matches.
    fun matches(call: ToolCallResponse) = call.isSuccessful == true && call.name in tools && on(call)

    companion object {
        // Both ends are inclusive: a location spanning lines 5 to 10 covers line 10.
        fun covering(file: String, line: Int): (ToolCallResponse) -> Boolean = { call ->
            // Some returned location in the file has to contain the line.
            call.locations.any { it.file == file && it.startLine <= line && line <= it.endLine }
        }

        /** Matches by what the call was asked for. */
        fun naming(text: String): (ToolCallResponse) -> Boolean = { call -> call.input.contains(text) }
    }
}
