/*
 * Declares what every completion provider supplies: evaluate turns a SourceRequest into a
 * SourceResult, name and tier describe the provider, and resolve adds details to a single
 * CompletionEntry.
 */
package app.completion

import com.altatix.client.response.CompletionResolveResponse
import com.altatix.completion.source.Tier

interface CompletionSource {
    suspend fun evaluate(completionRequest: SourceRequest): SourceResult

    val name: String

    val tier: Tier

    /**
     * Sources that add nothing on resolve inherit this default, and any source can override it to
     * fill in details.
     */
    // Default resolution: an empty response with all optional fields left at their defaults.
    suspend fun resolve(completionItem: CompletionEntry, completionRequest: SourceRequest): CompletionResolveResponse =
        CompletionResolveResponse()
}
