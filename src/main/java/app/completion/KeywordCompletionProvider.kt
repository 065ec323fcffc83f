/*
 * Offers the language's symbol list as plain-text completions: when there is no receiver and the
 * typed name is non-empty, each symbol that starts with that name is returned in alphabetical
 * order and replaces text from the hint's start.
 */
package app.completion

import com.altatix.client.response.CompletionResolveResponse
import com.altatix.completion.snippet.Snippet
import com.altatix.completion.source.Tier

/** Completes keywords that extend the typed name. */
class KeywordCompletionProvider : CompletionSource {
    override val name: String = "keyword"

    override val tier: Tier = Tier.INSTANT

    override suspend fun evaluate(request: SourceRequest): SourceResult {
        val hint = request.hint
        if (hint.hasReceiver || hint.name.isEmpty()) return SourceResult.empty
        // The length check drops an exact match, so typing "for" can offer "forEach" but never
        // "for" itself.
        val items = request.language.symbols
            .filter { it.length > hint.name.length && it.startsWith(hint.name) }
            .sorted()
            .map { keyword ->
                CompletionEntry(
                    label = keyword,
                    kind = "keyword",
                    start = hint.start,
                    snippet = Snippet(keyword),
                    filterText = keyword,
                )
            }
        return SourceResult(items)
    }
}
