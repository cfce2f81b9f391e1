/*
 * Lets the model load named skills from a fixed catalogue into the session's skill ledger. The
 * requested ids are normalised and checked against the catalogue ids. Only ids missing from the
 * ledger snapshot are then added, and the reply lists every tool of the requested skills.
 * Validation runs before the ledger is touched, so a request that fails it changes nothing.
 */
package com.altatix.chatagent

import com.altatix.ai.session.SessionSkill
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

// Loads skills from the catalogue by adding them to the session's active skills;
// their tools become available from the next step.
internal class RequestSkillsTool(
    private val catalog: List<SessionSkill>,
) : AiTool {
    /**
     * Catalogue ids in catalogue order, used to build the schema description, to validate requests
     * and to fill the error hints.
     */
    private val ids = catalog.map { it.id }

    override val name = NAME
    override val title = "Loading more tools"

    // The unlocked tools only arrive in the next step, so the model is told not
    // to call them alongside this one.
    override val description =
        "Load skills listed under \"More tools you can load\" in your instructions. " +
            "Their tools become available from your next step, so call this alone or " +
            "with reads, not together with the tools it unlocks."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addProperty(
                "skills",
                JsonArraySchema.builder()
                    .description("Skill ids to load: ${ids.joinToString()}.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            ).required("skills")
            .build()

    override val isSource = false
    override val kind = ToolKind.SKILL

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // Each id is trimmed and lowercased, blanks are dropped and duplicates removed, so [" Git
        // ", "git", ""] becomes ["git"]; a missing or non-array skills value gives an empty list.
        val skills =
            args["skills"]
                ?.takeIf { it.isArray }
                ?.mapNotNull { it.asString()?.trim()?.lowercase()?.takeIf(String::isNotBlank) }
                .orEmpty()
                .distinct()

        if (skills.isEmpty()) throw ToolFailure("skills is required.", "pass skill ids from: ${ids.joinToString()}.")

        // One unknown id rejects the whole request, so a mix of known and unknown ids loads
        // nothing.
        val unknown = skills.filterNot { it in ids }
        if (unknown.isNotEmpty()) {
            throw ToolFailure(
                "There is no skill named ${unknown.joinToString()}.",
                "the skills are: ${ids.joinToString()}.",
            )
        }

        val ledger = context.skills ?: throw ToolFailure("Skills cannot be changed here.")
        val loaded = ledger.snapshot()
        // The snapshot is read before the add, so only ids new to the ledger are added and
        // reported as loaded.
        val requested = skills.filterNot { it in loaded }
        ledger.add(requested)

        // Tools are listed for every requested skill, including skills that were already loaded.
        val tools = skills.mapNotNull { id -> catalog.firstOrNull { it.id == id } }.flatMap { it.tools }
        return ToolResult(
            if (requested.isEmpty()) {
                "Already loaded: ${skills.joinToString()}. Its tools are available now: ${tools.joinToString()}."
            } else {
                "Loaded: ${requested.joinToString()}. From your next step you can call: ${tools.joinToString()}."
            },
            summary = skills.joinToString(),
            next = if (requested.isEmpty()) null else "the new tools are not available in this step. Call them in your next one.",
        )
    }

    companion object {
        const val NAME = "request_skills"
    }
}
