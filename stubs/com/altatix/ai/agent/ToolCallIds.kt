// Stand-in for the maker's com.altatix.ai.agent module, which no registry serves: only the members
// this library calls.
package com.altatix.ai.agent

import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage

object ToolCallIds {
    /** The name a call is given when its arguments are not a JSON object. */
    const val UNREADABLE = "unreadable_tool_call"

    /**
     * [message] with an id on each tool call that has none, made from [round] and the call's place,
     * and each call whose arguments are not a JSON object renamed [UNREADABLE].
     */
    fun named(message: AiMessage, round: Int): AiMessage {
        if (!message.hasToolExecutionRequests()) return message
        val calls = message.toolExecutionRequests().mapIndexed { index, call ->
            val readable = runCatching { Json.mapper.readTree(call.arguments().orEmpty().ifBlank { "{}" }).isObject }
                .getOrDefault(false)
            call.toBuilder()
                .id(call.id()?.takeIf { it.isNotBlank() } ?: "call_${round}_$index")
                .name(if (readable) call.name() else UNREADABLE)
                .build()
        }
        return message.toBuilder().toolExecutionRequests(calls).build()
    }
}

object ToolOutcomes {
    fun unreadable() = ToolResult(
        "Your tool call could not be read: its arguments were not one JSON object. Write the call again " +
            "with its arguments as a single JSON object.",
        ToolStatus.REFUSED,
        "Unreadable tool call",
    )

    /** A tool that only reads did nothing; one that acts may have acted, so it is UNKNOWN. */
    fun timedOut(tool: AgentTool, millis: Long) = ToolResult(
        "${tool.name} gave no answer within $millis ms.",
        if (tool.effect.acts) ToolStatus.UNKNOWN else ToolStatus.FAILED,
        "${tool.name} timed out",
    )
}
