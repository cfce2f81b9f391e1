/*
 * Lets a tool of this library implement a call over parsed arguments and a ToolContext while still
 * being an AgentTool. When called as a core tool, it takes the ToolContext from the coroutine, or
 * builds one from the call id. It then runs through a one-tool ToolRegistry wrapped in
 * RegistryTool. Its trait defaults come from its name and effect.
 */
package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import kotlinx.coroutines.currentCoroutineContext
import tools.jackson.databind.JsonNode

/**
 * A tool of this library's own: it reads the parsed arguments and the [ToolContext] directly, and keeps
 * the facts `ChatToolTraits` tells of on the class. The defaults give what those traits give any other
 * tool, so a `show_` tool is a stage tool without saying so.
 */
interface AiTool : AgentTool {
    val isSource: Boolean get() = !name.startsWith("show_")

    val writes: Boolean get() = effect.acts

    /**
     * The show_ prefix is checked first, so a show tool that writes still has the kind "show".
     */
    val kind: String get() = when {
        name.startsWith("show_") -> ToolKind.SHOW
        writes -> ToolKind.EDIT
        else -> ToolKind.READ
    }

    /** Whether the tool reads the folder, for [Agent.folderTools]. */
    val readsFolder: Boolean get() = false

    suspend fun call(args: JsonNode, context: ToolContext): ToolResult

    /**
     * Called as a core tool, it runs through a registry of its own, so a failure comes back as a
     * result rather than thrown. The caller's [ToolContext] is used when it set one.
     */
    override suspend fun call(call: ToolCall): com.altatix.ai.agent.ToolResult {
        // With no context on the coroutine, the call id serves as both the turn id and the call
        // id.
        val context = currentCoroutineContext()[ToolContext] ?: ToolContext(call.id, call.id)
        // Going through the registry turns a ToolFailure into a REFUSED result, as
        // ToolRegistryTest shows for own.
        return RegistryTool(ToolRegistry(listOf(this)), this, context).call(call)
    }
}
