package com.altatix.chatagent.score

import com.altatix.client.response.ToolCallResponse

/** One turn, in the terms that get graded: every tool call the agent made, in order. */
data class TurnTrace(
    val calls: List<ToolCallResponse>,
    /** Model round trips in this turn. */
    val rounds: Int = 0,
    /** Raw characters returned by tools this turn. */
    val toolCharacters: Long = 0,
)
