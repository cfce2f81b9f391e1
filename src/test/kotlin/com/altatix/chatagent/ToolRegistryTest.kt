/*
 * Checks what ToolRegistry.call returns. Long text is trimmed, and unknown names or bad JSON are
 * refused. Thrown failures and core statuses map to REFUSED or UNKNOWN by the tool's effect.
 * RegistryTool hands on outputs and the call id.
 */
package com.altatix.chatagent

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WidgetResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.test.runTest
import com.altatix.ai.agent.ToolResult as CoreResult

class ToolRegistryTest {
    /**
     * Arguments default to an empty JSON object.
     */
    private suspend fun ToolRegistry.run(name: String, arguments: String = "{}") = call(name, arguments, context())

    @Test
    fun `a long result is trimmed and keeps its Next line`() = runTest {
        val long = (1..2_000).joinToString("\n") { "line $it of the result" }
        // An empty argument string still runs the tool to SUCCESS.
        val outcome = ToolRegistry(listOf(OwnTool("read") { _, _ -> ToolResult(long, "read", next = "read on") })).run("read", "")
        assertEquals(ToolStatus.SUCCESS, outcome.status)
        // The trimmed text stays within 300 characters of OUTPUT_LIMIT, says what was left out,
        // and still ends with the Next line.
        assertTrue(outcome.result.text.length < ToolRegistry.OUTPUT_LIMIT + 300)
        assertTrue("left out" in outcome.result.text)
        assertTrue(outcome.result.text.endsWith("\n\nNext: read on"))
    }

    @Test
    fun `a call the registry cannot run is refused with what to do`() = runTest {
        val registry = ToolRegistry(listOf(CoreTool("a"), CoreTool("b")))
        val unknown = registry.run("c")
        assertEquals(ToolStatus.REFUSED, unknown.status)
        // The refusal lists every registered name as the way on.
        assertEquals("There is no tool named c.\nNext: use one of: a, b.", unknown.result.text)
        assertEquals("There is no tool named c.", unknown.result.summary)
        // Malformed JSON is refused before the tool runs.
        val invalid = registry.run("a", "{not json")
        assertEquals(ToolStatus.REFUSED, invalid.status)
        assertTrue(invalid.result.text.endsWith("Next: call a again with a JSON object."))
        // Duplicate names are rejected when the registry is built, even across a core tool and an
        // own tool.
        assertFailsWith<IllegalArgumentException> { ToolRegistry(listOf(CoreTool("a"), OwnTool("a"))) }
    }

    @Test
    fun `refusals and failures reach the model as REFUSED`() = runTest {
        val registry = ToolRegistry(
            listOf(
                OwnTool("own") { _, _ -> throw ToolFailure("No such row.", "ask for another") },
                CoreTool("session") { throw SessionRefusal("You may not read that.") },
                CoreTool("refused") { CoreResult("Refused by the tool.", ToolStatus.REFUSED) },
                CoreTool("failed") { CoreResult("It broke.", ToolStatus.FAILED) },
            ),
        )
        // ToolFailure's second argument becomes the Next line, and even a FAILED core status
        // reaches the model as REFUSED.
        val texts = listOf("own", "session", "refused", "failed").map { registry.run(it) }
            .onEach { assertEquals(ToolStatus.REFUSED, it.status) }.map { it.result.text }
        assertEquals(listOf("No such row.\nNext: ask for another", "You may not read that.", "Refused by the tool.", "It broke."), texts)
        // Called as a core tool, an AiTool answers its failure rather than throwing it.
        assertEquals(ToolStatus.REFUSED, registry.find("own")!!.call(ToolCall("c2", "own", json("{}"))).status)
    }

    @Test
    fun `a thrown exception is REFUSED from a reading tool and UNKNOWN from a writing one`() = runTest {
        val registry = ToolRegistry(
            listOf(
                CoreTool("reader") { error("disk") },
                OwnTool("writer", ToolEffect.WRITE) { _, _ -> error("disk") },
            ),
        )
        val read = registry.run("reader")
        assertEquals(ToolStatus.REFUSED, read.status)
        assertTrue(read.result.text.startsWith("reader failed unexpectedly."))
        val write = registry.run("writer")
        assertEquals(ToolStatus.UNKNOWN, write.status)
        assertTrue(write.result.text.startsWith("writer failed part-way, and may have taken effect."))
    }

    @Test
    fun `RegistryTool hands on the outputs and the call's id`() = runTest {
        val location = CodeLocation("a.kt", 1, 3)
        val card = WidgetResponse("w", "code", "a.kt", emptyMap())
        var seen = ""
        // Records both the call's id and the callId of the ToolContext the tool sees, which
        // RegistryTool sets from the call.
        val core = CoreTool("full") { call ->
            seen = "${call.id} ${currentCoroutineContext()[ToolContext]?.callId}"
            CoreResult("all", outputs = listOf(ToolOutput("summary", "one file"), ToolOutput("locations", listOf(location, "x")), ToolOutput("card", card)))
        }
        val registry = ToolRegistry(listOf(core, OwnTool("plain")))
        val (full, plain) = RegistryTool.all(registry, context())
        val result = full.call(ToolCall("c9", "full", json("{}")))
        assertEquals("c9 c9", seen)
        // Only CodeLocation entries survive in the locations output, so "x" is dropped.
        assertEquals(listOf(ToolOutput("summary", "one file"), ToolOutput("locations", listOf(location)), ToolOutput("card", card)), result.outputs)
        // An own tool's summary comes back as a summary output.
        assertEquals(listOf(ToolOutput("summary", "ran")), plain.call(ToolCall("c10", "plain", json("{}"))).outputs)
    }
}
