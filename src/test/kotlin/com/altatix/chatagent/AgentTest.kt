/*
 * Checks how an Agent sets up a turn, using a Helper with two skills: git grants git_log on
 * "commit", and db grants query on "sql" and always starts. Each test builds a fresh Helper over
 * the same four core tools, optionally with a picky discovery. The tests cover skill choice, the
 * tools offered and sent, the exact prompt text, and the traits read from tools.
 */
package com.altatix.chatagent

import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.session.SessionSkill
import com.altatix.client.request.ChatContextRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AgentTest {
    /**
     * With discovery left null, every offered tool is sent.
     */
    private class Helper(tools: List<com.altatix.ai.agent.AgentTool>, override val discovery: ToolDiscovery? = null) : Agent {
        override val id = "helper"
        override val instructions = "Help."
        override val tools = ToolRegistry(tools)
        override val skills = listOf(
            SessionSkill("git", "Git history.", "# Git", listOf("git_log"), setOf("commit")),
            SessionSkill("db", "Databases.", "# Db", listOf("query"), setOf("sql")),
        )
        override val startsWith = setOf("db")
    }

    private val tools = listOf(CoreTool("read"), CoreTool("edit", ToolEffect.WRITE), CoreTool("git_log"), CoreTool("query"))

    @Test
    fun `a turn starts with the skills its question or context calls`() {
        val agent = Helper(tools)
        // Trigger words match regardless of case: "COMMIT" switches on git.
        assertEquals(setOf("git", "db"), agent.starting("Which COMMIT broke the sql?", null))
        // Skills named by the context are used instead of startsWith; the unknown "svn" is
        // dropped.
        assertEquals(setOf("git"), agent.starting("Why?", ChatContextRequest(listOf("git", "svn"))))
        // A context that names no skills falls back to startsWith.
        assertEquals(setOf("db"), agent.starting("Why?", ChatContextRequest()))
    }

    @Test
    fun `tools are offered by edit rights and skill grants, and sent by discovery`() {
        val agent = Helper(tools)
        // Without edit rights, edit is dropped; git grants git_log, and query stays out because db
        // is not active.
        assertEquals(listOf("read", "git_log"), agent.offered(setOf("git"), canEdit = false).map { it.name })
        assertEquals(listOf("read", "edit", "query"), agent.sent(setOf("db"), canEdit = true, found = emptySet()).map { it.name })
        val picky = Helper(tools, ToolDiscovery(tools, permanent = setOf("read")))
        // Only permanent tools are sent until something is found.
        assertEquals(listOf("read"), picky.sent(setOf("db"), canEdit = true, found = emptySet()).map { it.name })
        // A found tool is sent only if it is also offered: git_log is ignored because git is not
        // active.
        assertEquals(listOf("read", "query"), picky.sent(setOf("db"), canEdit = true, found = setOf("query", "git_log")).map { it.name })
    }

    @Test
    fun `the prompt loads active skills, offers the rest, and adds the folder note for folder tools`() {
        val prompt = Helper(tools).prompt(setOf("db"), canEdit = false, reads = true)
        // The prompt is laid out as instructions, then the bodies of active skills, then a menu of
        // the inactive skills with their descriptions.
        assertEquals("Help.\n\n# Db\n\n${SkillMenu.TOOLS.heading}\n${SkillMenu.TOOLS.intro}\n- `git`: Git history.", prompt)
        val folder = Helper(tools + OwnTool("grep", readsFolder = true))
        assertTrue(folder.prompt(setOf("db"), canEdit = false, reads = true).endsWith("\n\n${Agent.FOLDER_NOTE}"))
        assertFalse(Agent.FOLDER_NOTE in folder.prompt(setOf("db"), canEdit = false, reads = false))
        // With every skill active, no menu is added.
        assertEquals("Help.\n\n# Git\n\n# Db", Helper(tools).prompt(setOf("git", "db"), canEdit = false))
    }

    @Test
    fun `traits come from an AiTool's class and from a plain tool's name and effect`() {
        val choices = ShowChoicesTool()
        assertEquals(listOf(false, "show", false), listOf(choices.isSource, (choices as com.altatix.ai.agent.AgentTool).kind, choices.writes))
        assertEquals("skill", Helper(listOf(RequestSkillsTool(emptyList()))).kind(RequestSkillsTool(emptyList())))
        assertEquals("edit", OwnTool("save", ToolEffect.WRITE).kind)
        // show_map counts as a show tool even though it writes, while its writes flag still
        // follows its effect.
        val plain = listOf(CoreTool("show_map", ToolEffect.WRITE), CoreTool("save", ToolEffect.WRITE), CoreTool("read"))
        assertEquals(listOf("show", "edit", "read"), plain.map { it.kind })
        assertEquals(listOf(false, true, true), plain.map { it.isSource })
        assertEquals(listOf(true, true, false), plain.map { it.writes })
        // together is true only for the plain reading tool here.
        assertEquals(listOf(false, false, true), plain.map { it.together })
    }
}
