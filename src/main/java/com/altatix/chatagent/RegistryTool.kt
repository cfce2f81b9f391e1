/*
 * Exposes a tool held by a ToolRegistry as an AgentTool whose descriptive properties all come from
 * the wrapped tool, while calls go back through the registry. A call turns the arguments into
 * JSON, passes them to the registry under this tool's name with a context for that call, and turns
 * the registry's outcome into a ToolResult.
 */
package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** Exposes one [ToolRegistry] entry as an [AgentTool]. */
class RegistryTool(
    private val registry: ToolRegistry,
    val tool: AgentTool,
    private val context: ToolContext
) : AgentTool {

    override val name: String get() = tool.name

    override val title: String get() = tool.title

    override val description: String get() = tool.description

    override val parameters: JsonObjectSchema get() = tool.parameters

    override val effect: ToolEffect get() = tool.effect

    override val cacheable: Boolean get() = tool.cacheable

    override val batchable: Boolean get() = tool.batchable

    override val trusted: Boolean get() = tool.trusted

    override val timeoutMillis: Long? get() = tool.timeoutMillis

    override suspend fun call(call: ToolCall): com.altatix.ai.agent.ToolResult {
        val json = Json.mapper.writeValueAsString(call.arguments)
        // The registry is called by name rather than through tool directly, and
        // context.forCall(call.id) gives the registry a context for this particular call.
        val outcome = registry.call(name, json, context.forCall(call.id))
        val result = outcome.result
        // listOfNotNull always keeps the summary first, adds locations only when the list is not
        // empty, and adds a card only when there is a widget.
        return com.altatix.ai.agent.ToolResult(
            text = result.text,
            status = outcome.status,
            outputs = listOfNotNull(
                ToolOutput("summary", result.summary),
                result.locations.takeIf { it.isNotEmpty() }?.let { ToolOutput("locations", it) },
                result.widget?.let { ToolOutput("card", it) }
            )
        )
    }

    override fun specification(): ToolSpecification = tool.specification()

    companion object {

        /** All [registry] tools as [AgentTool]s. */
        fun all(registry: ToolRegistry, context: ToolContext): List<RegistryTool> =
            registry.tools.map { RegistryTool(registry, it, context) }
    }
}
