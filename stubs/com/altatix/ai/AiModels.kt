// Stand-in for the maker's com.altatix.ai module, which no registry serves: only the members this
// library calls. The requests go on to the langchain4j model it is given.
package com.altatix.ai

import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** The models the program asks, one streaming [model] here whatever the purpose. */
class AiModels(private val model: StreamingChatModel) {
    /**
     * Streams [request] to the model, each partial text to [onToken], and returns the whole response.
     * The stream is cancelled, and this throws, as soon as [shouldStop] turns true.
     */
    suspend fun stream(
        purpose: String,
        request: ChatRequest,
        shouldStop: () -> Boolean,
        onToken: (String) -> Unit,
    ): ChatResponse = suspendCancellableCoroutine { done ->
        model.chat(request, object : StreamingChatResponseHandler {
            override fun onPartialResponse(partial: PartialResponse, context: PartialResponseContext) {
                if (!shouldStop()) return onToken(partial.text())
                context.streamingHandle().cancel()
                // A provider may still send parts after the cancel; the run was already ended by the first.
                if (done.isActive) done.resumeWithException(CancellationException("$purpose stopped"))
            }

            override fun onCompleteResponse(response: ChatResponse) {
                if (done.isActive) done.resume(response)
            }

            override fun onError(error: Throwable) {
                if (done.isActive) done.resumeWithException(error)
            }
        })
    }
}
