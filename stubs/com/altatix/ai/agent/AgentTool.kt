// Stand-in for the maker's com.altatix.ai.agent module, which no registry serves: only the members
// this library calls.
package com.altatix.ai.agent

import com.altatix.ai.UntrustedData
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** A tool the model may call. */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val parameters: JsonObjectSchema

    val effect: ToolEffect get() = ToolEffect.READ

    val cacheable: Boolean get() = false

    val batchable: Boolean get() = false

    /** Whether the tool's text is the program's own, and so needs no fence. */
    val trusted: Boolean get() = true

    /** The tool's own time limit; null leaves it to the caller. */
    val timeoutMillis: Long? get() = null

    suspend fun call(call: ToolCall): ToolResult

    fun specification(): ToolSpecification =
        ToolSpecification.builder().name(name).description(description).parameters(parameters).build()

    /** The tool's text as the model reads it: an untrusted tool's is marked off as data. */
    fun fenced(text: String): String = if (trusted) text else UntrustedData.fence(text)
}
