package com.altatix.chatagent.maker

import com.altatix.ai.AiModels
import com.altatix.ai.UntrustedData
import com.altatix.ai.agent.ToolCallIds
import com.altatix.ai.agent.ToolOutcomes
import com.altatix.ai.agent.ToolRead
import com.altatix.ai.usage.asAgentRun
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolOutcome
import com.altatix.chatagent.ToolRegistry
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.output.FinishReason
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeout

/**
 * A tool loop for the maker. Asks as the wording's `purpose`, runs whatever tools the
 * reply asks for (reported as [ToolRead]s and results via [onRead] and [onResult]),
 * feeds the results back, and repeats until the model gives an answer with no tool call,
 * or until [rounds] is spent. Only tools not in [own] spend [readBudget] (the characters
 * they have returned so far); the tools in [own] are free. A timed-out call of a known
 * tool lands as a failed read here and does not fail the maker run.
 */
internal class MakerLoop(
    private val models: AiModels,
    private val tools: ToolRegistry,
    private val own: Set<String>,
    private val wording: MakerWording,
    private val readBudget: Int,
    private val onRead: (ToolRead) -> Unit = {},
    private val onResult: (ToolOutcome) -> Unit = {},
) {
    /** Run [prompt] under [system] as an agent run for [MakerWording.purpose], with the
     *  tools offered. */
    suspend fun run(system: String, prompt: String, rounds: Int): String =
        asAgentRun(wording.purpose) {
            looped(system, prompt, rounds)
        }

    private suspend fun looped(system: String, prompt: String, rounds: Int): String {
        // The job is taken once so that shouldStop checks this run's job on every stream.
        val job = currentCoroutineContext().job
        val specs = tools.specifications()
        val untrusted = tools.tools.any { !it.trusted }
        // The policy is added when any registered tool is untrusted, whatever own holds.
        val policy = if (untrusted) "\n\n${UntrustedData.POLICY}" else ""
        val messages = mutableListOf<ChatMessage>(
            SystemMessage.from(system + policy),
            UserMessage.from(prompt),
        )
        // Characters of untrusted output the loop may still read.
        var budget = readBudget

        for (round in 0 until rounds) {
            // A cancelled run throws here before another request is sent.
            currentCoroutineContext().ensureActive()
            // With rounds = 1 this is added before the first request. With rounds = 0 the loop
            // never runs and only the final no-tool request is made.
            if (round == rounds - 1) messages.add(UserMessage.from(wording.lastRound))
            val request = ChatRequest.builder()
                .messages(messages)
                .toolSpecifications(specs)
                .build()
            val response = models.stream(
                purpose = wording.purpose,
                request = request,
                shouldStop = { job.isCancelled },
                onToken = {},
            )
            val asked = ToolCallIds.named(response.aiMessage(), round)
            val cut = response.finishReason() == FinishReason.LENGTH
            val calls = if (cut) {
                emptyList()
            } else {
                asked.toolExecutionRequests().orEmpty()
            }
            // The asking message goes in before its results, so each tool result follows the
            // message whose call it answers.
            messages.add(asked)
            if (cut) {
                // A call cut off at the output limit is not run; every call still gets
                // a result so none is left without an answer.
                for (call in asked.toolExecutionRequests().orEmpty()) {
                    messages.add(
                        ToolExecutionResultMessage.from(
                            call.id(), call.name(),
                            "Not run: your reply was cut off at the output limit while " +
                                "writing this call. Ask for it again, with less in it.",
                        ),
                    )
                }
            }
            if (calls.isEmpty()) {
                val retry = wording.tooLong
                if (cut && retry != null) {
                    // The answer was cut off, not finished: one more round asks for the
                    // same reply in what still fits.
                    messages.add(UserMessage.from(retry))
                    // The retry uses up a round. If this was the last round, the loop ends and the
                    // answer comes from the final no-tool request.
                    continue
                }
                // This is reached with no call to run and no retry, which includes a cut reply
                // when tooLong is null. Missing text returns an empty string.
                return asked.text().orEmpty()
            }
            calls.forEachIndexed { index, call ->
                val name = call.name()
                // Missing arguments are passed on as an empty JSON object.
                val arguments = call.arguments() ?: "{}"
                val untrusted = name !in own
                // This call is answered with the unreadable outcome without running. It does not
                // reach onRead and spends no budget.
                if (name == "unreadable_tool_call") {
                    messages.add(
                        ToolExecutionResultMessage.from(
                            call.id(), name, ToolOutcomes.unreadable().text,
                        ),
                    )
                    return@forEachIndexed
                }
                // An untrusted read over budget is answered, not executed.
                if (untrusted && budget <= 0) {
                    messages.add(ToolExecutionResultMessage.from(call.id(), name, wording.spent))
                    return@forEachIndexed
                }
                // The reply's own text goes with the first read only.
                val reason = asked.text()?.trim()?.takeIf { it.isNotEmpty() }
                // If the first call is answered without running, no read carries the reply's text.
                onRead(ToolRead(name, arguments, reason.takeIf { index == 0 }))
                val result = call(name, arguments, call.id())
                onResult(result)
                // The budget is checked only before a call, so one read can overshoot it. With 100
                // left and a 5,000-character result, it drops to -4,900, and every later untrusted
                // call gets wording.spent. Length is counted on the raw text, before fencing.
                if (untrusted) budget -= result.result.text.length
                // The tool decides how its own output is fenced.
                val observation = tools.find(name)?.fenced(result.result.text) ?: result.result.text
                messages.add(ToolExecutionResultMessage.from(call.id(), name, observation))
            }
        }

        // Rounds spent: ask for the answer from what is already in the conversation,
        // with no tool call allowed.
        val last = ChatRequest.builder()
            .messages(messages + UserMessage.from(wording.answerNow))
            .toolSpecifications(specs)
            .toolChoice(ToolChoice.NONE)
            .build()
        val response = models.stream(
            purpose = wording.purpose,
            request = last,
            shouldStop = { job.isCancelled },
            onToken = {},
        )
        return response.aiMessage().text().orEmpty()
    }

    /**
     * Run one tool under its own timeout, 60 seconds unless the tool sets one. A timed-out
     * call of a known tool comes back as the tool's timed-out outcome instead of failing
     * the run; for an unknown tool the timeout is rethrown.
     */
    private suspend fun call(name: String, arguments: String, id: String): ToolOutcome {
        val tool = tools.find(name)
        val timeout = tool?.timeoutMillis ?: 60_000L
        return try {
            withTimeout(timeout.toDuration(DurationUnit.MILLISECONDS)) {
                // Each call gets a fresh invocation id under the maker's purpose.
                tools.call(
                    name = name,
                    arguments = arguments,
                    context = ToolContext(
                        turnId = "${wording.purpose}-${UUID.randomUUID()}",
                        callId = id,
                    ),
                )
            }
        } catch (stopped: TimeoutCancellationException) {
            // For an unknown tool the timeout propagates and ends the run.
            val result = ToolOutcomes.timedOut(tool ?: throw stopped, timeout)
            ToolOutcome(result.status, com.altatix.chatagent.ToolResult(result.text, result.summary))
        }
    }
}
