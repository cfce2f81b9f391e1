package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.session.SessionSkill
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.response.WidgetResponse

/**
 * What kind of agent the chatbot is running: which tools it has, and the instructions written for them.
 */
interface Agent {
    /** The agent's id. */
    val id: String

    /** The tools this agent has. */
    val tools: ToolRegistry

    /**
     * The agent's skills. One is switched on when [SessionSkill.calledBy] matches the typed question or the
     * request's context names it. None by default.
     */
    val skills: List<SessionSkill>

        get() = emptyList()

    /**
     * How many rounds of using tools the agent may take in one turn. `null` when it does not ask for a
     * number of its own.
     */
    val rounds: Int? get() = null

    /** Whether the agent searches before it answers. */
    val searchesFirst: Boolean get() = false

    /** Whether the agent keeps things it was told for later turns. */
    val remembers: Boolean
        get() = false

    /** Whether any of the agent's tools read the folder. */
    val readsFolder: Boolean
        get() = folderTools.isNotEmpty()

    /** Whether a call to [tool] closes the turn. None does by default. */
    fun closes(tool: AgentTool): Boolean = false

    /** The agent's opening instruction. Empty when it has nothing to add. */
    val instructions: String get() = ""

    /** Builds the opening prompt from the [instructions] and the [skills]. */
    val skillMenu: SkillMenu get() = SkillMenu.TOOLS

    /** The skills a turn starts with when its question calls none. */
    val startsWith: Set<String> get() = emptySet()

    /**
     * The skills whose [SessionSkill.calledBy] matches [question], plus those the [context] already
     * switched on.
     */
    fun called(question: String, context: ChatContextRequest?): Set<String> {
        // A null context, or one naming no skills, leaves only the question to switch skills on.
        val active = context?.skills ?: emptyList()
        // Walks the declared skills, so context ids naming none of this agent's skills are
        // dropped. The result keeps the order the skills are declared in.
        return skills
            .filter { it.calledBy(question) || it.id in active }
            .map { it.id }
            .toSet()
    }

    /** The skills switched on for a turn: those [called], or [startsWith] when none are. */
    fun starting(question: String, context: ChatContextRequest?): Set<String> =
        called(question, context).ifEmpty { startsWith }

    /**
     * Which [tools] the turn may use: writing ones only when [canEdit], and a tool some skill grants only
     * while one of those skills is [active]. A tool no skill grants is always offered.
     */
    fun offered(active: Set<String>, canEdit: Boolean): List<AgentTool> = tools.tools.filter { tool ->
        val granted = skills.filter { tool.name in it.tools }
        (canEdit || !tool.writes) &&
            (granted.isEmpty() || granted.any { it.id in active })
    }

    /** Picks the tools one turn is sent ([ToolDiscovery]). `null` sends all of them. */
    val discovery: ToolDiscovery? get() = null

    /** What is sent of one turn's tools: what [discovery] picks from [offered], or all of them. */
    fun sent(active: Set<String>, canEdit: Boolean, found: Set<String>): List<AgentTool> {
        // Edit rights and skill grants are applied first, so discovery only ever sees tools this
        // turn may use.
        val eligible = offered(active, canEdit)
        // With no discovery, every eligible tool is sent.
        return discovery?.offered(eligible, found) ?: eligible
    }

    /** The opening instruction for a turn, built by [skillMenu]. */
    fun prompt(active: Set<String>, canEdit: Boolean): String =
        skillMenu.prompt(instructions, skills, active)

    /**
     * The opening instruction for a turn, with [FOLDER_NOTE] added when the agent [reads] the folder and
     * has tools for it.
     */
    fun prompt(active: Set<String>, canEdit: Boolean, reads: Boolean): String =
        prompt(active, canEdit) + if (reads && folderTools.isNotEmpty()) "\n\n$FOLDER_NOTE" else ""

    /** A nudge for the model during a turn. None by default. */
    fun nudge(round: Int, rounds: Int, shown: List<WidgetResponse>): String? = null

    /** Names of the agent's tools that read the folder. */
    val folderTools: Set<String>
        get() = tools.tools.filterIsInstance<AiTool>().filter { it.readsFolder }.map { it.name }.toSet()

    /** What a call to [tool] is. */
    fun kind(tool: AgentTool): String = tool.kind

    /**
     * FOLDER_NOTE is added after a blank line, and only when reads is set and folderTools is
     * non-empty.
     */
    companion object {
        /** Guidance for an agent reading the folder with its own tools. */
        val FOLDER_NOTE =
            """
            # Reading the folder
            - The folder is open to you, read-only, and you read it yourself with your own tools: search, list and read its
              files as you would working on a codebase. `glob`, `grep` and `read_file` are not among your tools here: where
              these instructions name them, use your own instead.
            - Never change a file, and never run the project's code, its tests, a build or an install.
            - Each read costs the user time: read what the task needs, several things at once when you can foresee them, and
              stop when you have it.
            - Say nothing before or between your reads: your reply is what the user reads, and nothing else.
            """.trimIndent()
    }
}
