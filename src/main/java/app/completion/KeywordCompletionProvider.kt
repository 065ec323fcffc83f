package app.completion

import com.altatix.client.response.CompletionResolveResponse
import com.altatix.completion.snippet.Snippet
import com.altatix.completion.source.Tier

/** Completes keywords that extend the typed name. */
class KeywordCompletionProvider : CompletionSource {
    override val name: String = "keyword"

    override val tier: Tier = Tier.INSTANT

    override suspend fun evaluate(request: CompletionRequest2): CompletionResponse2 {
        val hint = request.scope
        // Names after a receiver and empty names get no keywords.
        if (hint.hasReceiver || hint.name.isEmpty()) return CompletionResponse2.empty
        val items = request.document.symbols
            .filter { it.length > hint.name.length && it.startsWith(hint.name) }
            .sorted()
            .map { keyword ->
                CompletionItem2(
                    label = keyword,
                    kind = "keyword",
                    score = hint.start,
                    snippet = Snippet(keyword),
                    filterText = keyword,
                )
            }
        return CompletionResponse2(items)
    }
}
