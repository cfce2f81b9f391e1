package com.altatix.chatagent

import com.altatix.ai.session.SessionSkill

/** How a tool-runner agent places its extra-tool menu in its system prompt. */
data class SkillMenu(
    /** Markdown heading above the catalog, e.g. `# More tools you can load`. */
    val heading: String,
    /** The instruction line under it, telling the model how to use `request_skills`. */
    val intro: String,
) {

    /** [instructions] with [skills] merged in: active skills' packs load
     *  now, the rest are offered on the menu to be loaded on demand. */
    fun prompt(
        instructions: String,
        skills: List<SessionSkill>,
        active: Set<String>,
    ): String = buildString {
        append(instructions)
        // Active packs follow the order of skills, not of active; ids in active that match no
        // skill add nothing.
        skills.filter { it.id in active }.forEach { skill ->
            append("\n\n").append(skill.prompt)
        }
        val off = skills.filter { it.id !in active }
        // When no skill is left off, the heading and intro are dropped too.
        if (off.isNotEmpty()) {
            append("\n\n").append(heading).append('\n')
            append(intro).append('\n')
            // Each entry reads "- `id`: description", with no newline after the last one.
            append(off.joinToString("\n") { "- `${it.id}`: ${it.description}" })
        }
    }

    companion object {
        /** Default menu wording. */
        val TOOLS = SkillMenu(
            heading = "# More tools you can load",
            intro = "Call `request_skills` with an id; its tools are available from your " +
                "next step.",
        )
    }
}
