/*
 * Makes a temporary folder holding one two-line file, wires a FolderAgent over it, and walks one
 * turn from start to end. The turn goes through skill choice, the tools sent before and after
 * discovery, the prompt, and each model call run by name through the registry. It then repeats a
 * read through RegistryTool, runs a scripted maker loop, and scores the recorded calls. The notes
 * list is shared by SaveNoteTool and main, so the last print shows what save_note added. The
 * ToolCallResponse list built from the registry outcomes is what TurnScorer reads.
 */
package com.altatix.chatagent.example

import com.altatix.ai.AiModels
import com.altatix.ai.ScriptedModel
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionSkill
import com.altatix.chatagent.ActiveSkills
import com.altatix.chatagent.ActiveTools
import com.altatix.chatagent.Agent
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.RegistryTool
import com.altatix.chatagent.RequestSkillsTool
import com.altatix.chatagent.SearchToolsTool
import com.altatix.chatagent.ShowChoicesTool
import com.altatix.chatagent.ShowTraceTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolDiscovery
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolOutcome
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.kind
import com.altatix.chatagent.maker.MakerLoop
import com.altatix.chatagent.maker.MakerWording
import com.altatix.chatagent.score.AfterLast
import com.altatix.chatagent.score.Before
import com.altatix.chatagent.score.TurnFixture
import com.altatix.chatagent.score.TurnScorer
import com.altatix.chatagent.score.TurnTrace
import com.altatix.chatagent.score.Wanted
import com.altatix.chatagent.string
import com.altatix.client.Json
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ToolCallResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode

// The README's example: a caller's side of every job, run once against a folder it makes.

/** Reads a file of the folder with its line numbers, and cites it. */
class ReadFileTool(private val folder: Path) : AiTool {
    override val name = "read_file"
    override val title = "Reading a file"
    override val description = "Read a file of the folder, with its line numbers."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder().addStringProperty("path", "The file's path in the folder.").required("path").build()
    /**
     * Untrusted, so a MakerLoop fences this tool's text and counts it against its read budget,
     * unless the tool is named in the loop's own set.
     */
    override val trusted = false
    /**
     * With this set, Agent.prompt appends Agent.FOLDER_NOTE when it is asked with reads = true.
     */
    override val readsFolder = true

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A ToolFailure is not seen by the model as an exception: the registry reports it as a
        // REFUSED outcome carrying this text.
        val path = args.string("path") ?: throw ToolFailure("path is required.")
        // Normalizing before the startsWith check means a path such as ../other, which ends up
        // outside the folder, gets the same refusal as a missing file or a directory.
        val file = folder.resolve(path).normalize()
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) throw ToolFailure("There is no file $path.")
        // Numbering starts at 1, so search.txt comes back as "1: lo = 0, hi = n - 1" and "2: while
        // lo <= hi: …".
        val lines = Files.readAllLines(file)
        return ToolResult(
            lines.mapIndexed { index, line -> "${index + 1}: $line" }.joinToString("\n"),
            summary = "$path, ${lines.size} lines",
            locations = listOf(CodeLocation(path, 1, lines.size)),
        )
    }
}

/** Keeps a note for the user: a core tool that acts. */
class SaveNoteTool(private val notes: MutableList<String>) : AgentTool {
    override val name = "save_note"
    override val title = "Saving a note"
    override val description = "Save a short note the user asked to keep for later."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder().addStringProperty("note", "The note, in a sentence.").required("note").build()
    /**
     * WRITE makes the tool's kind "edit", leaves it out of what is offered when the turn cannot
     * edit, and makes an unexpected exception come back UNKNOWN rather than REFUSED.
     */
    override val effect = ToolEffect.WRITE

    override suspend fun call(call: ToolCall): com.altatix.ai.agent.ToolResult {
        // A SessionRefusal reaches the model as a REFUSED outcome with its message as the text.
        val note = call.arguments.string("note") ?: throw SessionRefusal("There is nothing to save.")
        notes += note
        // The count is read after the add, so the first note reports "Note 1 saved".
        return com.altatix.ai.agent.ToolResult("Saved: $note", outputs = listOf(ToolOutput("summary", "Note ${notes.size} saved")))
    }
}

class FolderAgent(folder: Path, notes: MutableList<String>) : Agent {
    override val id = "folder"
    override val instructions = "You answer questions about the user's folder."
    /**
     * Each skill gives an id, a menu line, a body loaded into the prompt, the tools it grants, and
     * the words in a question that switch it on; the question in main contains "note".
     */
    override val skills = listOf(
        SessionSkill("notes", "Keep notes for the user.", "# Notes\nSave what the user asks to keep.", listOf("save_note"), setOf("note", "remember")),
        SessionSkill("teaching", "Draw traces of algorithms.", "# Teaching\nDraw a trace when it helps.", listOf("show_trace"), setOf("trace", "explain")),
    )
    /**
     * SearchToolsTool gets a lambda rather than the agent, because tools and discovery are still
     * being initialised at this point; the agent is read only when a search runs.
     */
    override val tools = ToolRegistry(
        listOf(
            ShowChoicesTool(), ShowTraceTool(), RequestSkillsTool(skills), SearchToolsTool { this },
            ReadFileTool(folder), SaveNoteTool(notes),
        ),
    )

    // The show and note tools wait aside until a search finds them.
    override val discovery = ToolDiscovery(tools.tools, permanent = setOf("request_skills", "search_tools", "read_file"))
}

/**
 * Prints the name, status and text of each call, and uses also to hand back the outcome unchanged
 * so main can still build its responses from it.
 */
private suspend fun ToolRegistry.show(name: String, arguments: String, context: ToolContext): ToolOutcome =
    call(name, arguments, context).also { println("$name -> ${it.status}: ${it.result.text}\n") }

fun main() = runBlocking {
    val folder = Files.createTempDirectory("chatagent")
    Files.writeString(folder.resolve("search.txt"), "lo = 0, hi = n - 1\nwhile lo <= hi: look at the middle\n")
    val notes = mutableListOf<String>()
    val agent = FolderAgent(folder, notes)

    // A turn's set-up: its skills, the tools it is sent before and after a search, and its prompt.
    val question = "Step me through the search in search.txt, and keep a note of it"
    // The context names notes, and the question's "note" points at notes as well; teaching starts
    // off and is switched on later by request_skills.
    val active = agent.starting(question, ChatContextRequest(skills = listOf("notes")))
    println("Skills switched on: $active")
    // With nothing found, discovery sends only the permanent tools, even ones that an active skill
    // grants.
    println("Sent before a search: ${agent.sent(active, canEdit = true, found = emptySet()).map { it.name }}")
    // The found set comes from discovery matching the question against the offered tools; it is
    // then passed to sent to show what a search would add.
    val found = agent.discovery.starting(question, agent.offered(active, canEdit = true))
    println("Sent after it: ${agent.sent(active, canEdit = true, found = found).map { "${it.name} (${agent.kind(it)})" }}")
    // Because read_file reads the folder and reads is true, the prompt ends with the folder note.
    println("Prompt:\n${agent.prompt(active, canEdit = true, reads = true)}\n")

    // The model's calls, run through the registry.
    val context = ToolContext("turn-1", "call-1", ActiveSkills(active, agent.skills.map { it.id }.toSet()), canEdit = true, tools = ActiveTools())
    // The registry runs any registered name, so show_choices runs here without being found first.
    // " Teaching " is trimmed and lowercased to teaching, and two labelled options stay within the
    // allowed 2 to 6.
    val calls = listOf(
        "request_skills" to """{"skills": [" Teaching "]}""",
        "search_tools" to """{"query": "draw a trace of an algorithm"}""",
        "read_file" to """{"path": "search.txt"}""",
        "show_choices" to """{"question": "Which list?", "options": [{"label": "Short"}, {"label": "Long"}]}""",
        "show_trace" to """{"trace": {"title": "Binary search for 7", "frames": [
            {"text": "Look at the middle", "cells": [{"value": 3}, {"value": 7, "mark": "mid"}], "pointers": {"lo": 0, "hi": 1}}]}}""",
        "save_note" to """{"note": "Binary search halves the range."}""",
    )
    // Only read_file returns locations, so it is the only response the scorer's covering rule can
    // match.
    val responses = calls.map { (name, arguments) ->
        val outcome = agent.tools.show(name, arguments, context)
        ToolCallResponse(name, arguments, outcome.ok, outcome.result.locations)
    }
    // RegistryTool.all wraps every registry tool as a core tool bound to this context, and call-2
    // reaches the tool as the call id.
    val readAgain = RegistryTool.all(agent.tools, context).first { it.name == "read_file" }
        .call(ToolCall("call-2", "read_file", Json.mapper.readTree("""{"path": "search.txt"}""")))
    println("Through RegistryTool: ${readAgain.status}, ${readAgain.outputs.map { it.kind }}\n")

    // The maker's loop: the stand-in model asks to read, then answers.
    val model = ScriptedModel(
        ScriptedModel.asking("read_file" to """{"path": "search.txt"}""", text = "Reading the file."),
        ScriptedModel.answer("It looks at the middle until the range is empty."),
    )
    // In order, the wording gives the loop's name, the text that stands in for a result once the
    // budget is spent, the note sent before the last round, and the request to answer with no
    // tools.
    val wording = MakerWording("example", "Reading budget spent.", "Last round: answer now.", "Answer from what you have.")
    // With no own tools, the untrusted read_file text is fenced and counted against the 2_000
    // characters; the script asks once and answers in the second of three rounds.
    val answer = MakerLoop(AiModels(model), agent.tools, own = emptySet(), wording, readBudget = 2_000)
        .run("You explain code.", "How does search.txt search?", rounds = 3)
    println("Maker answered: $answer\n")

    // The turn, scored.
    val read = Wanted("a read of search.txt", setOf("read_file"), Wanted.covering("search.txt", 2))
    val shown = Wanted("a trace", setOf("show_trace"))
    // result returns null to pass and a message to fail, order holds the two ordering rules
    // checked against the responses, and mutations names save_note as the call that writes.
    val fixture = TurnFixture(
        name = "trace",
        result = { trace -> if (trace.calls.any(shown::matches)) null else "no trace shown" },
        order = listOf(Before(read, shown), AfterLast(read, Wanted("a search", setOf("search_tools")))),
        mutations = setOf("save_note"),
    )
    println("Score: ${TurnScorer.score(TurnTrace(responses, rounds = 1, toolCharacters = 0), fixture)}")
    println("Notes kept: $notes")
}
