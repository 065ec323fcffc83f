/*
 * Supplies completions from a symbol index and fills in details when an entry is resolved.
 * evaluate runs collectCandidates, which takes the owner's members when the receiver looks like a
 * type and otherwise falls back to a name search. It keeps fuzzy-matching identifiers and turns
 * them into entries ranked by directory distance. Among entries that share a label, sort text and
 * filter text it keeps the lowest priority, and the earlier one on a tie. resolve uses the
 * SymbolResponse stored in the entry to read up to 60 source lines ending at the symbol's start,
 * for the doc comment and the import prefix.
 */
package app.completion

import com.altatix.client.request.BufferChange
import com.altatix.client.response.CompletionPlaceResponse
import com.altatix.client.response.CompletionResolveResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.completion.snippet.Snippet
import com.altatix.completion.source.Tier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Completion source backed by the symbol index. */
class SymbolCompletionProvider(
    private val index: SymbolIndex,
    private val limit: Int = 300,
) : CompletionSource {
    override val name: String = "index"

    override val tier: Tier = Tier.INSTANT

    /**
     * runInterruptible moves the blocking index calls onto the IO dispatcher, and cancelling the
     * coroutine interrupts that thread.
     */
    override suspend fun evaluate(request: SourceRequest): SourceResult = runInterruptible(Dispatchers.IO) {
        collectCandidates(request)
    }

    override suspend fun resolve(
        item: CompletionEntry,
        request: SourceRequest,
    ): CompletionResolveResponse = runInterruptible(Dispatchers.IO) { resolveItem(item, request) }

    private fun collectCandidates(request: SourceRequest): SourceResult {
        val hint = request.hint
        val owner = hint.qualifier
        // Only a qualifier starting with an uppercase letter is treated as an owner type, so
        // "Foo." lists members while "foo." falls through to the name searches.
        val ownerMatches = if (hint.hasReceiver && owner != null && owner[0].isUpperCase()) {
            index.membersOf(owner, request.file, limit)
        } else {
            listOf()
        }
        // Fall back to a name search when the owner lookup found nothing.
        val matches = when {
            ownerMatches.isNotEmpty() -> ownerMatches

            // After a receiver, the search keeps only callable results whose kind is not
            // "function", so top-level functions are excluded.
            hint.hasReceiver && hint.name.isNotEmpty() ->
                index.search(hint.name, request.file, limit)
                    .filter { it.callable && it.kind != "function" }

            // Without a receiver, the search keeps every kind except constructors.
            !hint.hasReceiver && hint.name.isNotEmpty() ->
                index.search(hint.name, request.file, limit).filter {
                    it.kind != "constructor"
                }

            else -> listOf()
        }
        // Keep only the closest item for each label/sort/filter triple.
        val items = matches.asSequence()
            .filter { matchesName(request, hint, it) }
            .map { toItem(it, request) }
            .groupBy { Triple(it.label, it.sortText, it.filterText) }
            .values.map { it.reduce { a, b -> if (a.priority <= b.priority) a else b } }
            .toList()
        // The incomplete flag compares the raw match count, before fuzzy filtering and
        // de-duplication, with the limit passed to the index.
        return SourceResult(items, matches.size >= limit)
    }

    /**
     * A symbol is kept only when the language accepts its name as an identifier and the fuzzy
     * matcher returns a non-null match under the request's case setting.
     */
    private fun matchesName(
        request: SourceRequest,
        hint: CallHint,
        symbol: SymbolResponse,
    ): Boolean =
        request.language.isIdentifier(symbol.name) &&
            FuzzyMatcher.match(hint.name, symbol.name, request.matchCase) != null

    private fun toItem(symbol: SymbolResponse, request: SourceRequest): CompletionEntry {
        val language = LanguageRegistry.findLanguage(symbol.file)
        val parameters = if (symbol.callable) {
            language.signatureStyle.parameters(symbol.signature, symbol.name)
        } else {
            null
        }
        // Call parentheses are added only when the cursor is not already in a call. The flag is
        // true only when the parameter text has more than two characters, so "()" gives false and
        // "(x)" gives true.
        val snippet = if (symbol.callable && !request.hint.isCall) {
            Snippet.withCallParens(symbol.name, parameters != null && parameters.length > 2)
        } else {
            Snippet(symbol.name)
        }
        // Top-level symbols show their file name as the description, and others show their owner;
        // priority is the path distance, where 0 means the same file.
        return CompletionEntry(
            label = symbol.name,
            kind = kindOf(symbol),
            start = request.hint.start,
            snippet = snippet,
            detail = parameters,
            type = if (symbol.callable) language.signatureStyle.result(symbol.signature, symbol.name) else null,
            description = if (isTopLevel(symbol)) symbol.file.substringAfterLast('/') else symbol.owner,
            priority = pathDistance(request.file, symbol.file),
            filterText = symbol.name,
            resolvable = true,
            data = symbol,
        )
    }

    /**
     * A symbol counts as top-level when its kind is "function" or its owner is blank.
     */
    private fun isTopLevel(symbol: SymbolResponse): Boolean =
        symbol.kind == "function" || symbol.owner.isBlank()

    /**
     * Kinds listed in callableKinds pass through unchanged, other callables become "method", and
     * everything else becomes "class".
     */
    private fun kindOf(symbol: SymbolResponse): String = when {
        symbol.kind in callableKinds -> symbol.kind
        symbol.callable -> "method"
        else -> "class"
    }

    private fun resolveItem(
        item: CompletionEntry,
        request: SourceRequest,
    ): CompletionResolveResponse {
        // An entry without SymbolResponse data resolves to an empty response.
        val symbol = item.data as? SymbolResponse ?: return CompletionResolveResponse()
        val language = LanguageRegistry.findLanguage(symbol.file)
        val lookBack = 60
        val span = index.readSpan(
            path = symbol.file,
            fromLine = (symbol.startLine - lookBack).coerceAtLeast(1),
            toLine = symbol.startLine,
        )
        val lines = span?.lines() ?: listOf()
        val imports = request.language.importer
        val importPlan = if (imports != null) {
            // An import is planned only for a top-level symbol from another file; if no importer
            // is available or the condition fails, the result is null and no text edit is
            // produced.
            val target = imports.takeIf { symbol.file != request.file && isTopLevel(symbol) }
            target?.importOf(
                    LanguageTheme(
                        name = symbol.name,
                        owner = if (isTopLevel(symbol)) "" else symbol.owner,
                        currentFile = request.file,
                        importAt = request.document.text,
                        library = symbol.file,
                        ownerName = index::ownerName,
                        importPrefix = lines.lastOrNull() ?: "",
                    ),
                )
        } else {
            null
        }
        // Any planned import becomes a zero-width insertion at the plan's offset in the current
        // document.
        return CompletionResolveResponse(
            detail = HoverTextFormatter.formatCode(symbol.signature, symbol.language),
            documentation = DocCommentExtractor.extractDocComment(lines, language.commentMarkers),
            textEdits = listOfNotNull(importPlan?.let { BufferChange(it.offset, it.offset, it.text) }),
            location = CompletionPlaceResponse(symbol.file, symbol.startLine),
        )
    }

    companion object {
        private val callableKinds = setOf(
            "function",
            "method",
            "constructor",
            "class",
            "interface",
            "enum",
            "struct",
            "object",
            "module",
            "type",
            "trait",
            "protocol",
        )

        /**
         * Distance between the directories of two files: 0 for the same file, otherwise
         * 1 plus the directory segments of either path beyond their common prefix, capped at 98.
         * `com/a/b/X.kt` vs `com/a/b/Y.kt` → 1 (same directory).
         */
        fun pathDistance(currentFile: String, candidateFile: String): Int {
            // "a/b/X.kt" against "a/c/d/Y.kt" gives directories [a,b] and [a,c,d] with one shared
            // segment, so the distance is 1+1+2 = 4; two files in the same directory give 1.
            if (currentFile == candidateFile) return 0
            val current = currentFile.split('/').dropLast(1)
            val candidate = candidateFile.split('/').dropLast(1)
            val shared = current.zip(candidate).takeWhile { (left, right) -> left == right }.size
            return (1 + (current.size - shared) + (candidate.size - shared)).coerceAtMost(98)
        }
    }
}
