/*
 * Exercises request_skills against an ActiveSkills ledger and search_tools against an ActiveTools
 * set. The search runs through a SearchAgent holding five specialist tools plus search_tools and
 * read_file. Its discovery keeps search_tools and read_file permanent, with a limit that tests can
 * lower. The test context has no edit rights, which decides what a search may return.
 */
package com.altatix.chatagent

import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionSkill
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class SkillsAndSearchTest {
    /**
     * git grants git_log; db grants nothing.
     */
    private val skills = listOf(SessionSkill("git", "Git history.", "", listOf("git_log")), SessionSkill("db", "Databases.", ""))
    private val requestSkills = ToolRegistry(listOf(RequestSkillsTool(skills)))

    @Test
    fun `request_skills loads trimmed lowercased ids, once`() = runTest {
        // The ledger starts with no active skills and knows git and db.
        val ledger = ActiveSkills(emptySet(), setOf("git", "db"))
        // " Git " is trimmed and lowercased, the repeated git and the blank id are dropped, and
        // git is loaded once.
        val loaded = requestSkills.call("request_skills", """{"skills": [" Git ", "git", " "]}""", context(ledger))
        assertEquals(setOf("git"), ledger.snapshot())
        assertEquals("Loaded: git. From your next step you can call: git_log.", loaded.result.text.substringBefore("\n"))
        assertTrue("Next: the new tools" in loaded.result.text)
        val again = requestSkills.call("request_skills", """{"skills": ["git"]}""", context(ledger)).result
        // A second load of the same skill reports its tools as available now and has no next line.
        assertEquals("Already loaded: git. Its tools are available now: git_log.", again.text)
        assertNull(again.next)
    }

    @Test
    fun `request_skills refuses unknown ids whole, and without a ledger`() = runTest {
        val ledger = ActiveSkills(emptySet(), setOf("git", "db"))
        // The request is all or nothing: because svn is unknown, git is not loaded either.
        val unknown = requestSkills.call("request_skills", """{"skills": ["git", "svn"]}""", context(ledger))
        assertEquals("There is no skill named svn.\nNext: the skills are: git, db.", unknown.result.text)
        assertEquals(emptySet(), ledger.snapshot())
        // context() has no ledger, so no skill can be loaded.
        assertEquals("Skills cannot be changed here.", requestSkills.call("request_skills", """{"skills": ["db"]}""", context()).result.text)
        // A string in place of the list is refused.
        assertEquals(ToolStatus.REFUSED, requestSkills.call("request_skills", """{"skills": "db"}""", context(ledger)).status)
    }

    /**
     * Matching runs over these descriptions; deploy_app also mentions a database but writes.
     */
    private val specialists = listOf(
        CoreTool("query_database", description = "Run SQL against a database table schema."),
        CoreTool("find_callers", description = "Find who calls a function."),
        CoreTool("find_usages", description = "Find where a function or a type is used; who calls it."),
        CoreTool("send_email", description = "Send an email."),
        CoreTool("deploy_app", ToolEffect.WRITE, description = "Deploy the app to a database server."),
    )

    /**
     * With discovery null, the agent sends every tool, and search_tools has nothing to load.
     */
    private class SearchAgent(tools: List<CoreTool>, found: ToolDiscovery?) : Agent {
        override val id = "search"
        override val tools = ToolRegistry(tools + SearchToolsTool { this } + CoreTool("read_file"))
        override val discovery = found
    }

    private fun agent(limit: Int = ToolDiscovery.LIMIT) =
        SearchAgent(specialists, ToolDiscovery(specialists + CoreTool("read_file"), setOf("search_tools", "read_file"), limit = limit))

    /**
     * Passing tools = null gives a context with no ActiveTools to load into.
     */
    private suspend fun Agent.search(query: String, tools: ActiveTools? = ActiveTools()) =
        this.tools.call("search_tools", """{"query": "$query"}""", context(tools = tools)).result

    @Test
    fun `search_tools loads what a query finds`() = runTest {
        val agent = agent()
        val active = ActiveTools()
        // The query's words match query_database's description, and the match is recorded in the
        // ActiveTools set.
        val found = agent.search("database table schema", active)
        assertEquals("- `query_database` (loaded for your next step): query_database", found.text.substringBefore("\n"))
        assertEquals(setOf("query_database"), active.snapshot())
        val again = agent.search("query_database", active)
        assertEquals("- `query_database` (already loaded): query_database", again.text)
        assertNull(again.next)
    }

    @Test
    fun `search_tools puts named tools first and counts what the limit leaves out`() = runTest {
        // A name in backticks and mixed case is matched as that tool alone.
        assertEquals("send_email", agent().search("`Send_Email`").summary)
        // The named tool comes first, then tools whose descriptions match "who calls it".
        assertEquals("send_email, find_callers, find_usages", agent().search("who calls it, then send_email").summary)
        // With a limit of 1, one tool is kept and the text counts the one left out.
        val limited = agent(limit = 1).search("who calls a function")
        assertEquals(1, limited.summary.split(", ").size)
        assertTrue("1 more matched and were left out" in limited.text)
    }

    @Test
    fun `search_tools never finds permanent or ineligible tools`() = runTest {
        assertEquals("read_file is already among your tools: call it.", agent().search("read_file").text)
        // deploy_app writes, and the turn may not edit.
        val none = agent().search("deploy_app")
        assertEquals("No tool matches that. Your tools are unchanged.\n\nNext: say what you need in other words, or go on with the tools you have.", none.text)
        assertEquals("Every tool is already available here.", SearchAgent(specialists, null).search("email").text)
        assertEquals("Tools cannot be changed here.", agent().search("email", tools = null).text)
    }
}
