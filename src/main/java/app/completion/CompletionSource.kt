package app.completion

import com.altatix.client.response.CompletionResolveResponse
import com.altatix.completion.source.Tier

interface CompletionSource {
    suspend fun evaluate(completionRequest: CompletionRequest2): CompletionResponse2

    val name: String

    val tier: Tier

    /**
     * Sources that add nothing on resolve inherit this default, and any source can override it to
     * fill in details.
     */
    // Default resolution: an empty response with all optional fields left at their defaults.
    suspend fun resolve(completionItem: CompletionItem2, completionRequest: CompletionRequest2): CompletionResolveResponse =
        CompletionResolveResponse()
}
