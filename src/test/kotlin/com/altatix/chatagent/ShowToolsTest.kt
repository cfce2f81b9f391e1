/*
 * Runs show_choices and show_trace through a two-tool ToolRegistry with the shared test context
 * (turn t1, call c1). The tests check the widget each tool puts on screen, the text returned to
 * the model, and the refusals.
 */
package com.altatix.chatagent

import com.altatix.ai.agent.ToolStatus
import com.altatix.client.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class ShowToolsTest {
    private val registry = ToolRegistry(listOf(ShowChoicesTool(), ShowTraceTool()))

    private suspend fun call(name: String, arguments: String) = registry.call(name, arguments, context())

    @Test
    fun `show_choices puts a card of the choices on screen`() = runTest {
        val outcome = call("show_choices", """{"question": "Which backend?", "options": [{"label": "Real", "detail": "slower"}, {"label": "Mocks"}], "multiple": true}""")
        val card = outcome.result.widget!!
        // The card id joins the turn id and the call id.
        assertEquals(listOf("t1:c1", "choices", "Which backend?"), listOf(card.id, card.type, card.title))
        // An option without a detail still carries the detail key, set to null.
        assertEquals(listOf(mapOf("label" to "Real", "detail" to "slower"), mapOf("label" to "Mocks", "detail" to null)), card.data["options"])
        assertEquals(true, card.data["multiple"])
        // The count and "several allowed" come from the two options and multiple = true.
        assertTrue(outcome.result.text.startsWith("The user now sees the question \"Which backend?\" with 2 choices, several allowed."))
        assertTrue(outcome.result.text.contains("Next: stop here and wait"))
    }

    @Test
    fun `show_choices counts options after dropping labelless and repeated ones`() = runTest {
        // Of five options, the repeated A, the one with no label and the one with a blank label
        // are dropped, which leaves A and B.
        val kept = call("show_choices", """{"question": "Which?", "options": [{"label": "A"}, {"label": "A"}, {"detail": "no label"}, {"label": " "}, {"label": "B"}]}""")
        assertEquals(ToolStatus.SUCCESS, kept.status)
        assertEquals(2, (kept.result.widget!!.data["options"] as List<*>).size)
        // Two identical labels collapse to one, and seven options exceed six, so both are refused
        // with the same text.
        val one = call("show_choices", """{"question": "Which?", "options": [{"label": "A"}, {"label": "A"}]}""")
        val seven = call("show_choices", """{"question": "Which?", "options": [${(1..7).joinToString { "{\"label\": \"$it\"}" }}]}""")
        for (refused in listOf(one, seven)) {
            assertEquals(ToolStatus.REFUSED, refused.status)
            assertEquals("Give 2 to 6 options, each with a label.", refused.result.text)
        }
        // A missing question is reported before the options are checked.
        assertEquals("question is required.", call("show_choices", """{"options": []}""").result.text)
    }

    /**
     * Title, one input (target = 7), and two frames; the first frame places pointer lo at cell 0.
     */
    private val trace = """{"title": "Binary search", "inputs": [{"name": "target", "value": 7}], "frames": [
        {"text": "Look at the middle", "cells": [{"value": 3}, {"value": 7, "mark": "mid"}], "pointers": {"lo": 0}},
        {"text": "Found it", "cells": [{"value": 3}, {"value": 7, "mark": "found"}]}]}"""

    @Test
    fun `show_trace takes the trace as an object or as a string`() = runTest {
        val asObject = call("show_trace", """{"trace": $trace}""")
        // writeValueAsString turns the trace text into a JSON string, which must give the same
        // result as the object form.
        val asString = call("show_trace", """{"trace": ${Json.mapper.writeValueAsString(trace)}}""")
        assertEquals(ToolStatus.SUCCESS, asObject.status)
        assertEquals(asObject.result.text, asString.result.text)
        // The "Made by its program" line appears because the trace has inputs; the comparison
        // stops before " and the user steps".
        assertEquals(
            "The user now sees the trace \"Binary search\" in the chat, 2 frames:\n" +
                "Made by its program with target = 7; the user can change target and run it again.\n" +
                "1. Look at the middle\n2. Found it\n\nNext: the trace is on screen",
            asObject.result.text.substringBefore(" and the user steps"),
        )
        assertEquals("trace", asObject.result.widget!!.type)
        // The summary is formed as "title · frame count steps".
        assertEquals("Binary search · 2 steps", asObject.result.summary)
    }

    @Test
    fun `show_trace refuses a missing, unreadable or broken trace`() = runTest {
        // A blank string counts as missing.
        assertEquals("trace is required.\nNext: write the trace as JSON.", call("show_trace", """{"trace": " "}""").result.text)
        assertTrue(call("show_trace", """{"trace": "{\"title\": "}""").result.text.startsWith("The trace is not JSON: "))
        // Every problem is listed at once: no title, no text, no cells, and lo = 2 pointing past
        // zero cells.
        val broken = call("show_trace", """{"trace": {"frames": [{"cells": [], "pointers": {"lo": 2}}]}}""")
        assertEquals(ToolStatus.REFUSED, broken.status)
        assertEquals(
            "The trace does not compile:\n- the trace has no title\n- frame 1 has no text\n- frame 1 draws no cells\n" +
                "- frame 1 points lo past its cells\nNext: fix every problem and call show_trace again with the whole trace.",
            broken.result.text,
        )
    }

    @Test
    fun `show_trace tells the model what would teach less well`() = runTest {
        val frame = """{"text": "Same", "cells": [{"value": 1}]}"""
        val text = call("show_trace", """{"trace": {"title": "Still", "frames": [$frame, $frame]}}""").result.text
        // Identical frames are reported as a warning, not a refusal, and with no inputs there is
        // no program line.
        assertTrue("It may teach less well where: frame 2 draws the same as frame 1\n" in text)
        assertTrue("Made by its program" !in text)
    }
}
