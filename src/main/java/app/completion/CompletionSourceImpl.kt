/*
 * Fans a completion request out concurrently to each candidate whose connection advertises
 * completion, then merges the kept replies into one result. Both evaluate and resolve go through
 * one CompletionService built from the same fetcher and timeout.
 */
package app.completion

import com.altatix.client.response.CompletionResolveResponse
import com.altatix.completion.source.Tier
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

// Server-tier source that asks every candidate with completion support in parallel
// and merges the answers, skipping those that report themselves unavailable.
class CompletionSourceImpl(
    private val fetcher: CompletionResolver,
    timeout: Duration = 30.seconds,
) : CompletionSource {
    override val name = "companion"
    override val tier = Tier.SERVER

    private val resolver = CompletionService(fetcher, timeout)

    override suspend fun evaluate(request: SourceRequest): SourceResult {
        val candidates =
            fetcher
                .listCandidates(request.path, request.file)
                .filter { it.provider.connection.capabilities.completion != null }
        if (candidates.isEmpty()) return SourceResult.empty

        val responses =
            coroutineScope {
                candidates
                    .map { candidate -> async { resolver.complete(candidate, request) } }
                    .awaitAll()
            }

        // A null response passes this filter; only an explicit "unavailable" status drops an
        // entry.
        val items = responses.filter { it.response?.status != "unavailable" }
        // Incomplete if any kept reply is, e.g. flags false and true give true.
        return SourceResult(
            items = items.flatMap { it.items },
            incomplete = items.any { it.incomplete },
            names = emptySet(),
        )
    }

    override suspend fun resolve(
        item: CompletionEntry,
        request: SourceRequest,
    ): CompletionResolveResponse = resolver.resolve(item, request)

    companion object
}
