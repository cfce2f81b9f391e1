/*
 * Holds the tools and helpers the tests share. CoreTool is a plain AgentTool whose effect, trust,
 * timeout and description can be set, and which runs the block it is given. OwnTool is an AiTool
 * that runs its block over the parsed arguments and the ToolContext. context builds a ToolContext
 * for turn t1 and call c1, and json parses text with the shared mapper.
 */
package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.client.Json
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

// Tools for the tests: a core tool and an AiTool, each running the block it is given.

class CoreTool(
    override val name: String,
    override val effect: ToolEffect = ToolEffect.READ,
    override val trusted: Boolean = true,
    override val timeoutMillis: Long? = null,
    override val description: String = "",
    private val run: suspend (ToolCall) -> com.altatix.ai.agent.ToolResult = { com.altatix.ai.agent.ToolResult("$name ran") },
) : AgentTool {
    override val title = name
    // Both tools declare an empty object schema, so any JSON object passes as arguments.
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun call(call: ToolCall) = run(call)
}

class OwnTool(
    override val name: String,
    override val effect: ToolEffect = ToolEffect.READ,
    override val readsFolder: Boolean = false,
    private val run: suspend (JsonNode, ToolContext) -> ToolResult = { _, _ -> ToolResult("$name ran", "ran") },
) : AiTool {
    override val title = name
    override val description = ""
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun call(args: JsonNode, context: ToolContext) = run(args, context)
}

/**
 * By default the context has no skill ledger, no tool set and no edit rights, so request_skills
 * and search_tools refuse, and writing tools are not eligible.
 */
fun context(skills: ActiveSkills? = null, tools: ActiveTools? = null, canEdit: Boolean = false) =
    ToolContext("t1", "c1", skills, canEdit, tools = tools)

fun json(text: String): JsonNode = Json.mapper.readTree(text)
