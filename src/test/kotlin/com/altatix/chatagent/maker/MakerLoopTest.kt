/*
 * Drives MakerLoop with a ScriptedModel that replays set replies and records every request. The
 * tests then inspect what the loop sent back: tool results, the system message, and the last
 * request. onRead appends to reads, and counted tools raise runs, so the tests can tell a tool
 * that ran from a call answered without running. Each loop gets a fresh ToolRegistry over the
 * tools it is given.
 */
package com.altatix.chatagent.maker

import com.altatix.ai.AiModels
import com.altatix.ai.ScriptedModel
import com.altatix.ai.ScriptedModel.Companion.answer
import com.altatix.ai.ScriptedModel.Companion.asking
import com.altatix.ai.UntrustedData
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolOutcomes
import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.CoreTool
import com.altatix.chatagent.ToolRegistry
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ToolChoice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest

class MakerLoopTest {
    /**
     * The wording covers a spent budget, the last round, the final answer request, and a reply
     * that was cut off.
     */
    private val wording = MakerWording("test", "Budget spent.", "Last round.", "Answer now.", tooLong = "Shorter, please.")
    private val reads = mutableListOf<ToolRead>()
    private var runs = 0

    private fun loop(model: ScriptedModel, vararg tools: AgentTool, own: Set<String> = emptySet(), budget: Int = 1_000) =
        MakerLoop(AiModels(model), ToolRegistry(tools.toList()), own, wording, budget, onRead = { reads += it })

    /**
     * Each counted run returns ten characters, which is more than a budget of 5.
     */
    private fun counted(name: String, trusted: Boolean = true) =
        CoreTool(name, trusted = trusted) { runs++; com.altatix.ai.agent.ToolResult("0123456789") }

    /** The tool results sent with the last request, by tool name. */
    private fun ScriptedModel.results() =
        requests.last().messages().filterIsInstance<ToolExecutionResultMessage>().map { it.toolName() to it.text() }

    @Test
    fun `the asked tools run and the model's answer comes back`() = runTest {
        val model = ScriptedModel(asking("read" to """{"path": "a"}""", text = "Reading."), answer("It is fine."))
        assertEquals("It is fine.", loop(model, counted("read")).run("System.", "Is it fine?", rounds = 3))
        // onRead receives the tool name, the raw arguments, and the text the model sent with the
        // call.
        assertEquals(listOf(ToolRead("read", """{"path": "a"}""", "Reading.")), reads)
        assertEquals(listOf("read" to "0123456789"), model.results())
        assertEquals("System.", (model.requests.first().messages().first() as SystemMessage).text())
    }

    @Test
    fun `untrusted reads are fenced and spend the budget`() = runTest {
        val model = ScriptedModel(asking("web" to "{}", "web" to "{}", "mine" to "{}"), answer("Done."))
        // The first untrusted web read returns ten fenced characters and spends the budget of 5.
        // The second web call is answered with "Budget spent." without running. mine is own, so it
        // runs unfenced and uncounted, which makes two runs in all.
        loop(model, counted("web", trusted = false), counted("mine"), own = setOf("mine"), budget = 5).run("System.", "Go.", rounds = 3)
        assertEquals(2, runs)
        assertEquals(listOf("web" to UntrustedData.fence("0123456789"), "web" to "Budget spent.", "mine" to "0123456789"), model.results())
        // With an untrusted tool present, UntrustedData.POLICY is appended to the system message.
        assertTrue((model.requests.first().messages().first() as SystemMessage).text().endsWith(UntrustedData.POLICY))
    }

    @Test
    fun `an unreadable call is answered without running`() = runTest {
        // An array is not an arguments object, so the loop answers as unreadable_tool_call and
        // records no read.
        val model = ScriptedModel(asking("read" to "[1, 2]"), answer("Done."))
        loop(model, counted("read")).run("System.", "Go.", rounds = 3)
        assertEquals(0, runs)
        assertEquals(listOf("unreadable_tool_call" to ToolOutcomes.unreadable().text), model.results())
        assertEquals(emptyList(), reads)
    }

    @Test
    fun `a reply cut at the limit is not run, and is asked for shorter`() = runTest {
        // A reply cut at the limit is answered without running, and the tooLong wording is sent as
        // a user message.
        val model = ScriptedModel(asking("read" to """{"path": """, cut = true), answer("Short."))
        assertEquals("Short.", loop(model, counted("read")).run("System.", "Go.", rounds = 3))
        assertEquals(0, runs)
        assertTrue(model.results().single().second.startsWith("Not run: your reply was cut off"))
        assertEquals("Shorter, please.", (model.requests.last().messages().last() as UserMessage).singleText())
    }

    @Test
    fun `spent rounds end in a request that allows no tool`() = runTest {
        // Both rounds run a tool, "Last round." is sent once before the second, and the third
        // request allows no tool and ends with "Answer now.".
        val model = ScriptedModel(asking("read" to "{}"), asking("read" to "{}"), answer("From what I have."))
        assertEquals("From what I have.", loop(model, counted("read")).run("System.", "Go.", rounds = 2))
        assertEquals(2, runs)
        val last = model.requests.last()
        assertEquals(ToolChoice.NONE, last.toolChoice())
        assertEquals("Answer now.", (last.messages().last() as UserMessage).singleText())
        assertEquals(1, model.requests[1].messages().count { it is UserMessage && it.singleText() == "Last round." })
    }

    @Test
    fun `a tool that does not answer in time lands as timed out`() = runTest {
        // runTest skips the 10-second delay in virtual time, so the 50 ms timeout fires without a
        // real wait.
        val slow = CoreTool("slow", timeoutMillis = 50) { delay(10_000); com.altatix.ai.agent.ToolResult("late") }
        val model = ScriptedModel(asking("slow" to "{}"), answer("Done."))
        assertEquals("Done.", loop(model, slow).run("System.", "Go.", rounds = 3))
        assertEquals(listOf("slow" to ToolOutcomes.timedOut(slow, 50).text), model.results())
    }
}
