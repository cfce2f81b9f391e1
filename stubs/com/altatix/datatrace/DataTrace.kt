// Stand-in for the maker's com.altatix.datatrace module, which no registry serves: only the members
// this library calls. It builds a trace from the model's JSON and checks it.
package com.altatix.datatrace

import tools.jackson.databind.JsonNode

/** The JSON shape of a trace, as the model is told it. */
object TraceShape {
    val PROMPT =
        """
        {
          "title": "what is traced, e.g. Binary search for 7",
          "code": "optional: the code the trace follows",
          "inputs": [{"name": "target", "value": 7}],
          "frames": [
            {"text": "one move, in a sentence", "cells": [{"value": 1}, {"value": 4, "mark": "mid"}], "pointers": {"lo": 0, "hi": 1}}
          ]
        }
        "inputs" is optional: the values the trace was made with, which the user can change. Each frame is one
        move: its "text" and every cell it draws, with optional marks, and pointers naming a cell's index.
        """.trimIndent()
}

data class Cell(val value: String, val mark: String?)

data class Frame(val text: String, val cells: List<Cell>, val pointers: Map<String, Int>)

data class Input(val name: String, val value: String)

data class Trace(val title: String, val code: String?, val frames: List<Frame>, val inputs: List<Input>) {
    /** The inputs' values, as the trace was made with them. */
    val given: String get() = inputs.joinToString { "${it.name} = ${it.value}" }
}

sealed interface TraceResult {
    data class Refused(val problems: List<String>) : TraceResult

    data class Compiled(val trace: Trace, val warnings: List<String>) : TraceResult
}

class TraceMaker {
    /** Builds the [Trace] from [node], or refuses it with every problem found. */
    fun make(node: JsonNode): TraceResult {
        val problems = mutableListOf<String>()
        val title = text(node, "title") ?: "".also { problems += "the trace has no title" }
        val frames = node.path("frames").mapIndexed { index, frame -> frame(frame, index + 1, problems) }
        if (frames.isEmpty()) problems += "the trace has no frames"
        val inputs = node.path("inputs").mapIndexedNotNull { index, input ->
            val name = text(input, "name") ?: return@mapIndexedNotNull null.also { problems += "input ${index + 1} has no name" }
            Input(name, input.path("value").let { if (it.isString) it.asString() else it.toString() })
        }
        if (problems.isNotEmpty()) return TraceResult.Refused(problems)

        val warnings = mutableListOf<String>()
        if (frames.size > LONG) warnings += "${frames.size} frames are long to step through; $LONG or fewer teach better"
        frames.zipWithNext().forEachIndexed { index, (before, after) ->
            if (before.cells == after.cells && before.pointers == after.pointers) {
                warnings += "frame ${index + 2} draws the same as frame ${index + 1}"
            }
        }
        return TraceResult.Compiled(Trace(title, text(node, "code"), frames, inputs), warnings)
    }

    private fun frame(node: JsonNode, number: Int, problems: MutableList<String>): Frame {
        val text = text(node, "text") ?: "".also { problems += "frame $number has no text" }
        val cells = node.path("cells").map { Cell(it.path("value").asString(""), text(it, "mark")) }
        if (cells.isEmpty()) problems += "frame $number draws no cells"
        val pointers = node.path("pointers").properties().associate { (name, at) -> name to at.asInt(-1) }
        pointers.filterValues { it !in cells.indices }.keys.forEach { problems += "frame $number points $it past its cells" }
        return Frame(text, cells, pointers)
    }

    private fun text(node: JsonNode, name: String) = node.path(name).asString("").trim().ifEmpty { null }

    private companion object {
        const val LONG = 20
    }
}
