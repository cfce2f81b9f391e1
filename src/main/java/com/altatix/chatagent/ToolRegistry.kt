package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.RunawayGuard
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.agent.tool.ToolSpecification

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import tools.jackson.databind.JsonNode

/**
 * The set of tools the agent can call, the one place a call is checked and run.
 *
 * The model's arguments arrive as a JSON-object String. [call] looks the tool up,
 * reads the arguments, runs the tool under the given [ToolContext], trims an
 * oversized result so it cannot fill the window, and turns a failure into a
 * sentence the model can act on.
 */
class ToolRegistry(val tools: List<AgentTool>) {
    private val byName = tools.associateBy { it.name }

    init {
        // associateBy keeps only the last tool for a repeated name, so without this check a
        // duplicate would silently hide the earlier tool.
        require(byName.size == tools.size) { "Two tools share a name" }
    }

    fun find(name: String): AgentTool? = byName[name]

    /** The tools in the shape the agent needs, a specification each. */
    fun specifications(): List<ToolSpecification> = tools.map { it.specification() }

    /**
     * Run the call the model asked for. The arguments arrive as JSON text. The
     * returned [ToolOutcome] reaches the model as text and the citations and
     * response reach the chat.
     */
    suspend fun call(name: String, arguments: String, context: ToolContext): ToolOutcome {
        // The valid names are listed so the model can retry with a correct one.
        val tool = byName[name] ?: return failed(
            "There is no tool named $name.",
            "use one of: ${byName.keys.joinToString()}.",
        )

        val args = try {
            // Blank argument text is read as an empty object, so a tool with no parameters still
            // runs instead of failing as invalid JSON.
            Json.mapper.readTree(arguments.ifBlank { "{}" })
        } catch (e: Exception) {
            return failed(
                "The arguments were not valid JSON.",
                "call $name again with a JSON object.",
            )
        }

        return try {
            // An AiTool takes the parsed arguments and the context directly rather
            // than a ToolCall.
            val result = when (tool) {
                is AiTool -> tool.call(args, context)
                else -> core(tool, args, context)
            }
            // The Next hint is added after the text is trimmed to OUTPUT_LIMIT, so the trim never
            // cuts it off.
            ToolOutcome(
                ToolStatus.SUCCESS,
                ToolResult(
                    text = RunawayGuard.lines(
                        result.text, OUTPUT_LIMIT,
                        "Call $name again for less: a narrower query, a smaller range, or the next page.",
                    ) + (result.next?.let { "\n\nNext: $it" } ?: ""),
                    summary = result.summary,
                    locations = result.locations,
                    widget = result.widget,
                    next = result.next,
                ),
            )
        } catch (failure: ToolFailure) {
            // The tool judged this one refused or failed, and said why.
            failed(failure.message, failure.next)
        } catch (e: Exception) {
            // All the rest, and a write is the one case we do not know nothing had
            // happened. Errors are not Exceptions, so they surface rather than
            // being caught here.
            if (e is CancellationException) currentCoroutineContext().ensureActive()
            // Only the exception's class and the first 200 characters of its message are logged,
            // never a stack trace.
            System.err.println("Tool $name failed: ${e::class.simpleName}: ${e.message?.take(200)}")
            // A writing tool that threw may already have changed something, so it reports UNKNOWN
            // rather than REFUSED. A blind retry could apply the change twice.
            if (tool.writes) {
                ToolOutcome(
                    ToolStatus.UNKNOWN,
                    said(
                        "$name failed part-way, and may have taken effect.",
                        "check what it changed before trying again, and tell the user what you could not confirm.",
                    ),
                )
            } else {
                failed("$name failed unexpectedly.", "go on without it, and tell the user what you could not check.")
            }
        }
    }

    /**
     * Run a core tool with the caller's context added to the coroutine context.
     */
    private suspend fun core(tool: AgentTool, args: JsonNode, context: ToolContext): ToolResult {
        val result = try {
            // The context is added to the coroutine context, so the tool and anything it calls can
            // read it from there.
            withContext(context) { tool.call(ToolCall(context.callId, tool.name, args)) }
        } catch (refusal: SessionRefusal) {
            // A core tool refuses through its session. The message is the tool's
            // own, addressed to the user.
            throw ToolFailure(refusal.message)
        }
        return of(result)
    }

    private fun failed(message: String, next: String?) =
        ToolOutcome(ToolStatus.REFUSED, said(message, next))

    /**
     * The summary is the message's first line, or empty if there is none.
     */
    private fun said(message: String, next: String?) = ToolResult(
        text = "$message${next?.let { "\nNext: $it" } ?: ""}",
        summary = message.lineSequence().firstOrNull().orEmpty(),
    )

    companion object {
        /**
         * A tool's text is trimmed to this before it is returned, so one careless
         * call cannot fill the model's window.
         */
        const val OUTPUT_LIMIT = 14_000

        /**
         * Read a core result into the adapter's [ToolResult], taking the summary,
         * the citations and the card from the result's outputs. A refused or failed
         * result is thrown as a [ToolFailure] carrying its text.
         */
        fun of(result: com.altatix.ai.agent.ToolResult): ToolResult {
            // Such a result is thrown as a ToolFailure. call then reports it as REFUSED with the
            // tool's own text.
            if (result.status == ToolStatus.REFUSED || result.status == ToolStatus.FAILED) {
                throw ToolFailure(result.text)
            }
            // The first output of each kind wins. List entries that are not CodeLocation are
            // dropped, and a missing summary output falls back to the result's own summary.
            return ToolResult(
                text = result.text,
                summary = result.outputs.firstOrNull { it.kind == "summary" }?.value as? String
                    ?: result.summary,
                locations = (result.outputs.firstOrNull { it.kind == "locations" }?.value
                    as? List<*>).orEmpty().filterIsInstance<CodeLocation>(),
                widget = result.outputs.firstOrNull { it.kind == "card" }?.value as? WidgetResponse,
            )
        }
    }
}
