/*
 * Lets the model search for tools it was not given and adds the matches to the step's active tool
 * set. The agent is fetched through the supplied function on each call. Its discovery index is
 * searched only among the tools the agent would offer for the loaded skills and the edit
 * permission. Each hit is added and reported as newly loaded or already loaded. With no hits, an
 * exact name match among the offered tools is reported instead of a plain miss.
 */
package com.altatix.chatagent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

// Finds tools by query among those the agent could offer this step and adds
// them to the active tools; they become available from the next step.
internal class SearchToolsTool(
    private val agent: () -> Agent,
) : AiTool {
    override val name = NAME
    override val title = "Finding more tools"
    override val isSource = false
    override val description =
        "Find tools you were not given for this step: say what you need in a few words " +
            "(\"who calls a function\", \"database table schema\"), or give a tool's " +
            "exact name. The tools found become available from your next step, so call " +
            "this alone or with reads, not together with the tools it finds. Search once " +
            "per need; several searches may go in one step."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty("query", "What you need, in a few words, or a tool's exact name.")
            .required("query")
            .build()

    override val kind = ToolKind.SKILL

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // A missing query fails with a hint and no search is run.
        val query = args.string("query") ?: throw ToolFailure("query is required.", "say what you need in a few words, or give a tool's exact name.")
        return call(query, context)
    }

    private fun call(
        query: String,
        context: ToolContext,
    ): ToolResult {
        val agent = this.agent()
        // Without a discovery index there is nothing beyond the current tools to find.
        val discovery = agent.discovery ?: throw ToolFailure("Every tool is already available here.")
        val active = context.tools ?: throw ToolFailure("Tools cannot be changed here.")
        // With no skill ledger in the context, the offer is worked out as if no skills were
        // loaded.
        val loaded = context.skills?.snapshot() ?: emptySet()
        // Only what this step could offer is searched.
        val offered = agent.offered(loaded, context.canEdit)
        val result = discovery.search(query, offered)
        if (result.hits.isEmpty()) {
            // Say so when the tool is already at hand: the advice is then to
            // stop searching, not to try different words.
            val present = offered.firstOrNull { it.name.equals(query.trim('`', '"', '\''), ignoreCase = true) }
            return ToolResult(
                if (present != null) "${present.name} is already among your tools: call it." else "No tool matches that. Your tools are unchanged.",
                summary = if (present != null) "${present.name}: already available" else "No match",
                next = if (present == null) "say what you need in other words, or go on with the tools you have." else null,
            )
        }

        // Hits whose names come back from the add are labelled as loaded for the next step; every
        // other hit is labelled already loaded.
        val added = active.add(result.names)
        val lines =
            result.hits.joinToString("\n") { hit ->
                val state = if (hit.tool.name in added) "loaded for your next step" else "already loaded"
                "- `${hit.tool.name}` ($state): ${hit.tool.title}"
            }

        return ToolResult(
            lines + if (result.more > 0) "\n${result.more} more matched and were left out: search with narrower words, or with a tool's exact name." else "",
            summary = result.names.joinToString(),
            next = if (added.isEmpty()) null else "the new tools are not available in this step. Call them in your next one.",
        )
    }

    companion object {
        const val NAME = "search_tools"
    }
}
