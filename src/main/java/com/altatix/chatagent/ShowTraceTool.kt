package com.altatix.chatagent

import com.altatix.client.Json
import com.altatix.client.response.WidgetResponse
import com.altatix.datatrace.Trace
import com.altatix.datatrace.TraceMaker
import com.altatix.datatrace.TraceResult
import com.altatix.datatrace.TraceShape

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/** Hands a drawn trace to the chat: a small example stepped through one
 *  move per frame, shown in a widget the client renders. The model authors
 *  a whole trace; this builds it, checks it, and shows it. */
class ShowTraceTool(
    private val maker: TraceMaker = TraceMaker(),
) : AiTool {

    override val name = NAME

    override val title = "Drawing a trace"

    override val description = "Put a trace in the chat: an algorithm or a data structure stepped " +
        "through on a small example, the data drawn as cells with pointers and marks, one move " +
        "per frame, which the user steps back and forth. Use it to explain an algorithm (binary " +
        "search, a sort, BFS), a data structure (a stack, a queue, a hash map, a DP table) or " +
        "what a piece of code does to its data, whether or not it is in the codebase. Give " +
        "`trace` as JSON in this shape:\n" + TraceShape.PROMPT

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("trace", "The whole trace as JSON: {\"title\", \"code\"?, \"frames\": [...]}, as described.")
        .required("trace")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // path yields a missing node rather than null, so an absent trace falls through to the
        // blank check below and is reported as required.
        val given = args.path("trace")
        val node = if (given.isObject) given else try {
            Json.mapper.readTree(given.asString("").ifBlank {
                throw ToolFailure("trace is required.", "write the trace as JSON.")
            })
        } catch (e: JacksonException) {
            // originalMessage is Jackson's message without the location suffix, which keeps the
            // failure text short.
            throw ToolFailure("The trace is not JSON: ${e.originalMessage}", "write the whole trace as JSON.")
        }
        return when (val result = maker.make(node)) {
            is TraceResult.Refused -> throw ToolFailure(
                "The trace does not compile:\n" + result.problems.joinToString("\n") { "- $it" },
                "fix every problem and call show_trace again with the whole trace.",
            )
            is TraceResult.Compiled -> {
                val trace = result.trace
                val warnings = result.warnings
                // The model receives only text and next, while the client renders the widget. The
                // summary reads, for example, "Binary search · 7 steps" for a seven-frame trace.
                ToolResult(
                    text = describe(trace, warnings),
                    summary = "${trace.title} · ${trace.frames.size} steps",
                    widget = WidgetResponse(
                        id = Widgets.id(context),
                        type = Widgets.TRACE,
                        title = trace.title,
                        data = mapOf("trace" to trace, "warnings" to warnings),
                    ),
                    next = "the trace is on screen and the user steps through it. Do not retell " +
                        "its frames; say in a sentence or two what to watch for, then the idea in a " +
                        "few short steps if it helps.",
                )
            }
        }
    }

    /** What the model is told in the trace's place: its title, the inputs
     *  the user can change, each frame's text, and any warnings. */
    internal fun describe(trace: Trace, warnings: List<String>): String = buildString {
        appendLine("The user now sees the trace \"${trace.title}\" in the chat, ${trace.frames.size} frames:")
        // The line about changeable inputs appears only when the trace declares inputs.
        if (trace.inputs.isNotEmpty()) {
            appendLine(
                "Made by its program with ${trace.given}; the user can change " +
                    "${trace.inputs.joinToString { it.name }} and run it again.",
            )
        }
        // Frames are numbered from 1, so the first frame is listed as "1. …".
        trace.frames.forEachIndexed { index, frame -> appendLine("${index + 1}. ${frame.text}") }
        if (warnings.isNotEmpty()) {
            appendLine("It may teach less well where: ${warnings.joinToString("; ")}")
        }
    }.trimEnd()

    companion object {
        // The retry hint in call spells out show_trace literally, so renaming this constant means
        // changing that text as well.
        const val NAME = "show_trace"
    }
}
