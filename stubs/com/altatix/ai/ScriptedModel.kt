// Stand-in for the model provider, a server that can't be reached here: a StreamingChatModel that
// answers each request with the next of the replies it was given, for the example and the tests.
package com.altatix.ai

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.chat.response.StreamingHandle
import dev.langchain4j.model.output.FinishReason

class ScriptedModel(vararg replies: ChatResponse) : StreamingChatModel {
    private val replies = ArrayDeque(replies.toList())

    /** Every request asked, in order. */
    val requests = mutableListOf<ChatRequest>()

    /**
     * The reply ignores what the request asks and depends only on the order of calls, unlike a
     * real model, whose answer follows the request.
     */
    override fun doChat(request: ChatRequest, handler: StreamingChatResponseHandler) {
        requests += request
        val reply = replies.removeFirstOrNull()
            ?: return handler.onError(IllegalStateException("No reply left for request ${requests.size}"))
        val handle = object : StreamingHandle {
            var cancelled = false
            override fun cancel() { cancelled = true }
            override fun isCancelled() = cancelled
        }
        // The text arrives a word at a time, as a provider streams it.
        for (word in reply.aiMessage().text().orEmpty().split(Regex("(?<= )"))) {
            if (word.isEmpty()) continue
            handler.onPartialResponse(PartialResponse(word), PartialResponseContext(handle))
            if (handle.cancelled) return
        }
        handler.onCompleteResponse(reply)
    }

    companion object {
        /** A reply of [text], cut at the output limit when [cut]. */
        fun answer(text: String, cut: Boolean = false): ChatResponse = reply(AiMessage.from(text), cut)

        /** A reply asking for [calls], each a name and its arguments' JSON text. */
        fun asking(vararg calls: Pair<String, String>, text: String? = null, cut: Boolean = false): ChatResponse =
            reply(
                AiMessage.builder().text(text).toolExecutionRequests(
                    calls.map { (name, arguments) -> ToolExecutionRequest.builder().name(name).arguments(arguments).build() },
                ).build(),
                cut,
            )

        private fun reply(message: AiMessage, cut: Boolean) = ChatResponse.builder()
            .aiMessage(message)
            .finishReason(if (cut) FinishReason.LENGTH else if (message.hasToolExecutionRequests()) FinishReason.TOOL_EXECUTION else FinishReason.STOP)
            .build()
    }
}
