/*
 * Serves completions from a server-side lookup. evaluate asks the fetcher for an outcome on the
 * request's path and file. A CompletionService built from the same fetcher and timeout turns that
 * outcome into a result or an unavailable response, and resolve hands item details to that
 * service.
 */
package app.completion

import app.completion.CompletionResolver.Outcome
import com.altatix.client.response.CompletionResolveResponse
import com.altatix.client.response.CompletionServerResponse
import com.altatix.completion.source.Tier
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Server tier: [fetcher] looks up the request's file path and [resolver]
 * turns the outcome into a completion response.
 */
class ServerCompletionSource(
    private val fetcher: CompletionResolver,
    private val timeout: Duration = 30.seconds,
) : CompletionSource {
    override val name: String = "server"
    override val tier: Tier = Tier.SERVER
    /**
     * Built once per source, so evaluate and resolve share the same service and timeout.
     */
    private val resolver = CompletionService(fetcher, timeout)

    override suspend fun evaluate(request: SourceRequest): SourceResult {
        val outcome = fetcher.resolve(request.path, request.file)

        return when (outcome) {
            // A null outcome gives a response marked "none" instead of a list of entries.
            null -> SourceResult(response = CompletionServerResponse("none"))
            is Outcome.Failure -> resolver.unavailable(outcome.message)
            is Outcome.Found -> resolver.complete(outcome.candidate, request)
        }
    }

    override suspend fun resolve(
        candidate: CompletionEntry,
        request: SourceRequest,
    ): CompletionResolveResponse = resolver.resolve(candidate, request)

    companion object
}
