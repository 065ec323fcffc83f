/*
 * Declares the language features asked of a language server. Each is one request object in and one
 * response object out: completion, resolving a completion item, reporting which item was chosen,
 * signature help, hover, highlights and inlay hints.
 */
package app.completion

import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.client.request.CompletionResolveRequest
import com.altatix.client.request.HighlightRequest
import com.altatix.client.request.HoverRequest
import com.altatix.client.request.InlayHintRequest
import com.altatix.client.request.SignatureRequest
import com.altatix.client.response.CompletionResolveResponse
import com.altatix.client.response.CompletionResponse
import com.altatix.client.response.HighlightResponse
import com.altatix.client.response.HoverResponse
import com.altatix.client.response.InlayHintResponse
import com.altatix.client.response.SignatureResponse

/**
 * Every call is a Kotlin suspend function.
 */
interface LanguageServerClient {
    suspend fun complete(completionRequest: CompletionRequest): CompletionResponse

    /**
     * Answers with the same response type that CompletionSource.resolve returns.
     */
    suspend fun resolveCompletion(completionResolveRequest: CompletionResolveRequest): CompletionResolveResponse

    /**
     * This call produces no data. Completing with Unit only tells the caller that the chosen item
     * was reported.
     */
    suspend fun completionChosen(completionChosenRequest: CompletionChosenRequest)

    suspend fun getSignature(signatureRequest: SignatureRequest): SignatureResponse

    suspend fun getHover(hoverRequest: HoverRequest): HoverResponse

    suspend fun getHighlights(highlightRequest: HighlightRequest): HighlightResponse

    suspend fun getInlayHints(inlayHintRequest: InlayHintRequest): InlayHintResponse
}
