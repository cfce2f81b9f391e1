/*
 * Checks the turn scorer against hand-built traces of tool calls. It covers whether a turn passes
 * its fixture's result check and order rules, when one call counts as wanted, and how repeated
 * mutations, failures and cost are tallied. Every test builds calls through call and scores them
 * against the one shared fixture.
 */
package com.altatix.chatagent.score

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ToolCallResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TurnScorerTest {
    /**
     * The default is an empty JSON input that succeeded; ok = false or null builds a call that did
     * not plainly succeed, and the tests expect neither to match a Wanted.
     */
    private fun call(name: String, input: String = "{}", ok: Boolean? = true, vararg at: CodeLocation) =
        ToolCallResponse(name, input, ok, at.toList())

    private val read = Wanted("a read of a.kt:10", setOf("read_file"), Wanted.covering("a.kt", 10))
    private val edit = Wanted("an edit", setOf("edit"))
    /**
     * The result check returns null, which passes, once any call matches edit, and the reason
     * otherwise; mutations names edit as the tool whose repeats are counted.
     */
    private val fixture = TurnFixture(
        name = "fix",
        result = { trace -> if (trace.calls.any(edit::matches)) null else "nothing was edited" },
        order = listOf(Before(read, edit), AfterLast(read, edit)),
        mutations = setOf("edit"),
    )

    @Test
    fun `a turn that keeps its rules passes, and one that breaks them fails`() {
        val kept = listOf(call("read_file", at = arrayOf(CodeLocation("a.kt", 5, 10))), call("edit"), call("read_file", at = arrayOf(CodeLocation("a.kt", 10, 12))))
        assertTrue(TurnScorer.score(TurnTrace(kept), fixture).passed)
        val broken = TurnScorer.score(TurnTrace(listOf(call("edit"))), fixture)
        assertEquals(listOf("an edit came with no a read of a.kt:10 before it", "no a read of a.kt:10 after the last an edit"), broken.sequence)
        assertFalse(broken.passed)
        val nothing = TurnScorer.score(TurnTrace(listOf(call("read_file", at = arrayOf(CodeLocation("a.kt", 1, 9))))), fixture)
        assertEquals("nothing was edited" to emptyList(), nothing.result to nothing.sequence)
        assertFalse(nothing.passed)
    }

    @Test
    fun `a call is wanted only when it succeeded, covers the line and names the text`() {
        // Only one location has to cover the line: the b.kt range is passed over and a.kt 10 to 10
        // holds it.
        val covered = call("read_file", at = arrayOf(CodeLocation("b.kt", 1, 99), CodeLocation("a.kt", 10, 10)))
        assertTrue(read.matches(covered))
        assertFalse(read.matches(call("read_file", ok = null, at = arrayOf(CodeLocation("a.kt", 10, 10)))))
        assertFalse(read.matches(call("read_file", at = arrayOf(CodeLocation("a.kt", 11, 20)))))
        val naming = Wanted("a search for login", setOf("grep"), Wanted.naming("login"))
        assertEquals(listOf(true, false), listOf("""{"q": "login"}""", """{"q": "logout"}""").map { naming.matches(call("grep", it)) })
    }

    @Test
    fun `repeated mutations, failures and cost are counted`() {
        val calls = listOf(
            call("edit", """{"file": "a", "line": 1}"""), call("edit", """{"line": 1, "file": "a"}"""),
            call("edit", """{"file": "b"}"""), call("edit", """{"file": "b"}""", ok = false),
            call("search_tools", ok = false), call("search_tools", ok = null), call("read_file"), call("read_file"),
        )
        val score = TurnScorer.score(TurnTrace(calls, rounds = 3, toolCharacters = 5_000_000_000), fixture)
        // The two a edits differ only in key order yet count as one repeat of 2, keyed by the
        // compact input with file first; the b pair is not listed, one of them having failed.
        assertEquals(listOf(RepeatedWork("edit", """{"file":"a","line":1}""", 2)), score.repeated)
        // search_tools counts 1: the ok = false call is a failure and the ok = null one is not.
        assertEquals(mapOf("edit" to 1, "search_tools" to 1), score.failed)
        // discoveryCalls is 2, both search_tools calls whatever their outcome; 5_000_000_000 is
        // past Int range, so the count is a Long.
        assertEquals(TurnCost(rounds = 3, discoveryCalls = 2, toolCharacters = 5_000_000_000), score.cost)
    }
}
