/*
 * Answers editor requests for completions, signature help, hover, highlights and inlay hints on
 * files inside the open folder. Each request first passes through documentFor, which checks that
 * the path lies under the root and fetches the buffer's document, replying "resync" when there is
 * none. The work then runs through queue.computeOnce under a key built from the buffer owner and
 * the feature, and a null from it is answered as "superseded". Signature and hover ask the
 * language server first and fall back to the symbol index. Ranked completions are kept in a cache
 * so that resolveCompletion can find them later by id, and openRoot clears that cache and the
 * document cache whenever the open folder changes.
 */
package app.completion

import com.altatix.client.request.BufferSync
import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.client.request.CompletionResolveRequest
import com.altatix.client.request.HighlightRequest
import com.altatix.client.request.HoverRequest
import com.altatix.client.request.InlayHintRequest
import com.altatix.client.request.SignatureRequest
import com.altatix.client.response.CompletionItemResponse
import com.altatix.client.response.CompletionPlaceResponse
import com.altatix.client.response.CompletionResolveResponse
import com.altatix.client.response.CompletionResponse
import com.altatix.client.response.CompletionServerResponse
import com.altatix.client.response.CompletionSlotResponse
import com.altatix.client.response.HighlightResponse
import com.altatix.client.response.HighlightUseResponse
import com.altatix.client.response.HoverResponse
import com.altatix.client.response.InlayHintItemResponse
import com.altatix.client.response.InlayHintResponse
import com.altatix.client.response.SignatureItemResponse
import com.altatix.client.response.SignatureParameterResponse
import com.altatix.client.response.SignatureResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.completion.Recents
import com.altatix.completion.match.MatchCase
import com.altatix.completion.source.Tier
import com.altatix.languageserver.LanguageServerFailure
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.eclipse.lsp4j.DocumentHighlightKind
import org.eclipse.lsp4j.InlayHintKind
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpContext
import org.eclipse.lsp4j.SignatureHelpTriggerKind
import org.eclipse.lsp4j.SignatureInformation
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Tuple
import java.nio.file.Path
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

/**
 * The default sources each get their own CompletionResolver over the shared ServerRegistry, and
 * maxItems caps how many ranked completions one reply carries.
 */
class LspHandler(
    private val workspace: Workspace,
    private val symbols: SymbolIndex,
    private val recents: Recents,
    private val features: ServerRegistry = ServerRegistry(workspace),
    private val sources: List<CompletionSource> = listOf(
        SymbolCompletionProvider(symbols),
        KeywordCompletionProvider(),
        ServerCompletionSource(CompletionResolver(features)),
        CompletionSourceImpl(CompletionResolver(features)),
        PytestCompletionSource(),
    ),
    private val documents: DocumentCache = DocumentCache(),
    private val maxItems: Int = 400,
) : LanguageServerClient {
    /**
     * Holds each tier's last ranked list, so that keys made by buildKey can later be turned back
     * into entries by resolveCompletion.
     */
    private val cache = CompletionCache()
    /**
     * Runs each request's work through computeOnce under a per-owner, per-feature key; a null
     * result from it becomes a "superseded" reply.
     */
    private val queue = DeferredCache()
    internal val client = CompletionResolver(features)
    /**
     * The root seen by the last openRoot call; a different root clears both caches.
     */
    private val rootPath = AtomicReference<Path?>(null)

    /**
     * An unknown tier is rejected with status 400 before any document lookup, and a buffer with no
     * document yet gets "resync".
     */
    override suspend fun complete(request: CompletionRequest): CompletionResponse {
        val tier = Tier.fromId(request.tier)
            ?: throw EditException(400, "There is no completion tier called ${request.tier}.")
        val context = documentFor(request.buffer, request.offset)
            ?: return CompletionResponse("resync")
        // The call hint gives the word start and end and whether there is a receiver, and it is
        // reused for ranking, the recency slot and the replacement start.
        val hint = CallHint.parse(context.document.text, request.offset, context.index)
        val ctx = SourceRequest(
            context.root,
            context.fileName,
            context.index,
            context.document,
            hint,
            request.trigger,
            request.again,
            MatchCase.fromName(request.matchCase),
        )
        // Completions for different tiers of one owner use different keys, so they do not
        // supersede each other.
        val key = "${request.buffer.owner}/${tier.id}"
        return queue.computeOnce(key) { collectCompletions(tier, ctx) } ?: CompletionResponse("superseded")
    }

    /**
     * Runs every source of the tier at once, ranks the merged items and stores them so their keys
     * can be resolved later.
     */
    private suspend fun collectCompletions(tier: Tier, ctx: SourceRequest): CompletionResponse = coroutineScope {
        val tierSources = sources.filter { it.tier == tier }
        // Only the instant tier asks for the server state, and it does so alongside the sources;
        // the answer is used only when no source reports a response.
        val instant = if (tier == Tier.INSTANT) async { serverState(ctx) } else null
        // Each element pairs a source with its result, which the loop below takes apart.
        val gathered = tierSources.map { source -> async { resolvePair(this@LspHandler, source, ctx) } }.awaitAll()
        // The slot joins the language id and either "member" or "name", so a receiver access gives
        // a slot ending in ":member"; completionChosen accepts this same shape.
        val slot = "${ctx.language.id}:${if (ctx.hint.hasReceiver) "member" else "name"}"
        val recency = recents.lookupCounts(ctx.path.toString(), slot)
        // The map is keyed by identity, so two equal entries from different sources keep their own
        // source; getValue below relies on every ranked item being one of these gathered objects.
        val sourceOf = IdentityHashMap<CompletionEntry, CompletionSource>()
        for ((source, result) in gathered) {
            for (item in result.items) sourceOf[item] = source
        }
        val ranked = CompletionRanker.rankItems(
            gathered.flatMap { it.second.items },
            ctx.document.text,
            ctx.hint.end,
            ctx.matchCase,
            recency,
            maxItems,
        )
        // Items and their sources are stored as parallel lists in ranked order, so index i given
        // to buildKey names the same entry as items[i].
        val list = cache.store(tier, ctx, ranked.items.map { it.item }, ranked.items.map { sourceOf.getValue(it.item) })
        val items = ranked.items.mapIndexed { i, it ->
            toCompletionItem(list.buildKey(tier, i), it, sourceOf.getValue(it.item).name)
        }
        // The list counts as incomplete when the ranker cut it at maxItems or any source said its
        // result was incomplete.
        val truncated = ranked.truncated || gathered.any { it.second.incomplete }
        val title = ctx.language.title.takeIf { it.isNotEmpty() }
        // The first source response wins, then the instant server state, and otherwise the reply
        // reports "none".
        val server = gathered.firstNotNullOfOrNull { it.second.response }
            ?: instant?.await()
            ?: CompletionServerResponse("none")
        // Each language trigger contributes only its last character, so a trigger "::" adds ":",
        // and the merged list is deduplicated and sorted.
        val triggers = ctx.language.triggerChars.map { it.last().toString() } + gathered.flatMap { it.second.names }
        CompletionResponse(
            "ok",
            ctx.document.version,
            ctx.hint.start,
            items,
            truncated,
            title,
            server,
            triggers.distinct().sorted(),
            slot,
        )
    }

    // Reports the language server for the file when no instant source does.
    private suspend fun serverState(ctx: SourceRequest): CompletionServerResponse? =
        fetchResponse(this, ctx)

    // A failing source is logged and counts as an empty result.
    internal suspend fun runSourceVia(source: CompletionSource, ctx: SourceRequest): SourceResult {
        // Cancellation is rethrown so that a cancelled request is not turned into an empty result
        // by the general catch below.
        try {
            return source.evaluate(ctx)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            System.err.println("Completion source ${source.name} failed in ${ctx.file}: $cause")
            return SourceResult.empty
        }
    }

    /**
     * insertText is sent only when it differs from the label, and the ranker's index goes along
     * with the source name.
     */
    private fun toCompletionItem(key: String, ranked: CompletionRanker.IndexedItem, source: String): CompletionItemResponse {
        val item = ranked.item
        return CompletionItemResponse(
            key,
            item.label,
            item.filterText,
            item.sortText,
            item.documentation,
            item.detail,
            item.insertText.takeIf { it != item.label },
            source,
            ranked.index,
            item.preselect,
            item.deprecated,
            item.start,
            item.snippet.text,
            item.snippet.slots.map { CompletionSlotResponse(it.from, it.to) },
            item.edits,
            item.commitOnly,
            item.command,
            item.kind,
            item.type,
            item.description,
        )
    }

    /**
     * openRoot runs first so that a folder change clears the cache before the lookup; an id that
     * is not found gives an empty response.
     */
    override suspend fun resolveCompletion(request: CompletionResolveRequest): CompletionResolveResponse {
        openRoot()
        val entry = cache.find(request.file.trimStart('/'), request.id)
            ?: return CompletionResolveResponse()
        // The middle element of the found entry resolves the other two.
        return entry.second.resolve(entry.first, entry.third)
    }

    /**
     * Only contexts shaped like a completion slot are recorded, such as a word of up to 40 word
     * characters, "+", "#" or "-" followed by ":member" or ":name"; anything else is ignored
     * without error.
     */
    override suspend fun completionChosen(request: CompletionChosenRequest) {
        if (!chosenPattern.matches(request.context)) return
        recents.recordUse(openRoot().toString(), request.context, request.label)
    }

    /**
     * The server's signature help is tried first, then the index; when both find nothing, the
     * reply is "ok" with no signatures but with the default triggers.
     */
    override suspend fun getSignature(request: SignatureRequest): SignatureResponse {
        val context = documentFor(request.buffer, request.offset)
            ?: return SignatureResponse("resync")
        return queue.computeOnce("${request.buffer.owner}/signature") {
            signatureHelp(context, request)
                ?: signatureAt(context, request.offset)
                ?: SignatureResponse("ok", triggers = signatureTriggers)
        } ?: SignatureResponse("superseded")
    }

    private suspend fun signatureAt(context: DocumentContext, offset: Int): SignatureResponse? {
        // Returns null when the offset is not inside a call, which lets getSignature reply with
        // its empty default.
        val call = PrefixMatch.find(context.document.text, offset, context.index) ?: return null
        // The index lookup blocks, so it runs on the IO dispatcher and can be interrupted when the
        // request is cancelled.
        val found = runInterruptible(Dispatchers.IO) { symbols.find(call.name, context.fileName) }
        val callable = found.filter {
            it.callable && LanguageRegistry.findLanguage(it.file).family == context.index.family
        }
        // Ranking uses the text just after the call name, then equal signatures are merged and at
        // most six are kept.
        val unique = rankSymbols(callable, context, call.nameStart + call.name.length)
            .distinctBy { it.signature }
            .take(6)
        if (unique.isEmpty()) return null
        val items = unique.map { symbol ->
            val style = LanguageRegistry.findLanguage(symbol.file).signatureStyle
            // A signature the style cannot split is shown with empty parentheses "()".
            val parameters = style.parameters(symbol.signature, symbol.name) ?: "()"
            val result = style.result(symbol.signature, symbol.name)
            // The label begins with the symbol name, so each parameter range is shifted by the
            // name length and its inclusive end is made exclusive; for name "f" and a split range
            // 1..1, the reply range is 2 to 3.
            val ranges = style.split(parameters).map {
                SignatureParameterResponse(symbol.name.length + it.first, symbol.name.length + it.last + 1)
            }
            val label = symbol.name + parameters + (result?.let { ": $it" } ?: "")
            // The active parameter is set only when the call's argument index exists in this
            // signature.
            SignatureItemResponse(label, ranges, call.argumentIndex.takeIf { it in ranges.indices })
        }
        // The first signature with enough parameters for the current argument is made active,
        // falling back to the first one.
        val active = items.indexOfFirst { it.parameters.size > call.argumentIndex }.coerceAtLeast(0)
        return SignatureResponse("ok", items, active, "index", signatureTriggers)
    }

    /**
     * Returns null when there is no server status, the server lacks signature help, or the request
     * fails, so that getSignature falls back to the index.
     */
    private suspend fun signatureHelp(context: DocumentContext, request: SignatureRequest): SignatureResponse? {
        val status = features.status(context.root, context.fileName) ?: return null
        val client = status.server.connection
        val feature = client.capabilities.signatureHelp ?: return null
        val help = try {
            val document = client.open(status.uri, status.languageId, context.document.text)
            // The typed character is passed as a trigger only if the server declared it as a
            // trigger or retrigger character.
            val trigger = request.trigger?.takeIf {
                it in feature.triggerCharacters || it in feature.retriggerCharacters
            }
            val triggerKind = when {
                trigger != null -> SignatureHelpTriggerKind.TriggerCharacter
                request.showing -> SignatureHelpTriggerKind.ContentChange
                else -> SignatureHelpTriggerKind.Invoked
            }
            // request.showing is passed as the retrigger flag, telling the server that help is
            // already open.
            val helpContext = SignatureHelpContext(triggerKind, request.showing)
            helpContext.triggerCharacter = trigger
            client.signatureHelp(document, context.document.positionAt(request.offset), helpContext)
        } catch (failure: LanguageServerFailure) {
            null
        }
        val signatures = help?.signatures?.filterNotNull().orEmpty()
        if (help == null || signatures.isEmpty()) return null
        val items = signatures.map { signatureItem(it, help) }
        // The server's active signature is clamped to the list, so 5 with two signatures becomes
        // 1, and a missing value becomes 0.
        val active = (help.activeSignature ?: 0).coerceIn(0, signatures.lastIndex)
        val triggers = (feature.triggerCharacters + feature.retriggerCharacters + signatureTriggers).distinct().sorted()
        return SignatureResponse("ok", items, active, "server", triggers)
    }

    /**
     * extent follows the end of the last parameter found, so a repeated name is matched at its
     * next place in the label rather than at the first.
     */
    private fun signatureItem(info: SignatureInformation, help: SignatureHelp): SignatureItemResponse {
        val label = info.label ?: ""
        var extent = 0
        val parameters = (info.parameters ?: emptyList()).map {
            val parameter = parameterRange(it.label, label, extent)
            extent = maxOf(extent, parameter.second)
            SignatureParameterResponse(parameter.first, parameter.second, HoverTextFormatter.extractText(it.documentation))
        }
        // The signature's own active parameter takes precedence over the one for the whole help,
        // and either is dropped when it is not a valid parameter index.
        val active = (info.activeParameter ?: help.activeParameter)?.takeIf { it in parameters.indices }
        return SignatureItemResponse(label, parameters, active, HoverTextFormatter.extractText(info.documentation))
    }

    // Text labels are searched from the end of the previous parameter; ranges outside the label become 0..0.
    private fun parameterRange(
        label: Either<String, Tuple.Two<Int, Int>>?,
        signature: String,
        searchFrom: Int,
    ): Pair<Int, Int> {
        if (label == null) return 0 to 0
        val range = if (label.isRight()) {
            // Offset labels are taken as they are and checked below like found ones.
            label.right.first to label.right.second
        } else {
            val name = label.left
            val offset = signature.indexOf(name, searchFrom)
            if (offset >= 0) offset to offset + name.length else null
        }
        // A pair with start after end or end past the label, such as (4, 12) on a 10-character
        // label, becomes 0 to 0.
        return range?.takeIf { it.first in 0..it.second && it.second <= signature.length } ?: (0 to 0)
    }

    /**
     * Server hovers come first, then the index; when neither finds anything, the reply is an empty
     * "ok".
     */
    override suspend fun getHover(request: HoverRequest): HoverResponse {
        val context = documentFor(request.buffer, request.offset)
            ?: return HoverResponse("resync")
        return queue.computeOnce("${request.buffer.owner}/hover") {
            hoverServer(context, request.offset)
                ?: hoverAt(context, request.offset)
                ?: HoverResponse("ok")
        } ?: HoverResponse("superseded")
    }

    private suspend fun hoverAt(context: DocumentContext, offset: Int): HoverResponse? {
        val text = context.document.text
        // Widen the offset to the whole identifier around it.
        var start = offset
        // Steps back one word length at a time until no word lies before start.
        while (true) {
            val step = context.index.lengthOfWordBefore(text, start).takeIf { it > 0 } ?: break
            start -= step
        }
        var end = offset
        while (true) {
            val step = context.index.wordLengthAt(text, end).takeIf { it > 0 } ?: break
            end += step
        }
        // Non-identifiers and keywords give no index hover.
        val word = text.substring(start, end)
            .takeIf { context.index.isIdentifier(it) && it !in context.index.keywords }
            ?: return null
        return runInterruptible(Dispatchers.IO) { indexHover(word, context, start, end) }
    }

    /**
     * Runs on the IO dispatcher from hoverAt, because both the symbol lookup and the span read
     * block.
     */
    private fun indexHover(word: String, context: DocumentContext, start: Int, end: Int): HoverResponse? {
        val found = symbols.find(word, context.fileName).filter {
            LanguageRegistry.findLanguage(it.file).family == context.index.family
        }
        // Only the top-ranked symbol of the same language family is shown.
        val symbol = rankSymbols(found, context, end).firstOrNull() ?: return null
        // The lines above the symbol hold its doc comment, if any.
        val span = symbols.readSpan(symbol.file, maxOf(1, symbol.startLine - 60), symbol.startLine)
        val lines = span?.lines().orEmpty()
        val comment = DocCommentExtractor.extractDocComment(lines, LanguageRegistry.findLanguage(symbol.file).commentMarkers)
        // The formatted signature and the comment are separated by a blank line, and listOfNotNull
        // leaves out a missing comment.
        val text = listOfNotNull(HoverTextFormatter.formatCode(symbol.signature, symbol.language), comment).joinToString("\n\n")
        return HoverResponse(
            "ok",
            text,
            start,
            end,
            CompletionPlaceResponse(symbol.file, symbol.startLine),
            "index",
        )
    }

    /**
     * Queries the file's own server and the other servers for it in parallel, and joins their
     * texts with a rule between them.
     */
    private suspend fun hoverServer(context: DocumentContext, offset: Int): HoverResponse? = coroutineScope {
        val statuses = listOfNotNull(features.status(context.root, context.fileName)) +
            features.otherStatuses(context.root, context.fileName)
        val hovers = statuses.map { async { hoverFrom(it, context, offset) } }.awaitAll().filterNotNull()
        if (hovers.isEmpty()) return@coroutineScope null
        // The range comes from the first hover that has one.
        val range = hovers.firstNotNullOfOrNull { it.second }
        HoverResponse(
            "ok",
            hovers.joinToString("\n\n---\n\n") { it.first },
            range?.first,
            range?.second,
            source = "server",
        )
    }

    /**
     * Returns null when the server has no hover capability, the request fails, or the contents
     * flatten to nothing.
     */
    private suspend fun hoverFrom(
        status: ServerRegistry.Status,
        context: DocumentContext,
        offset: Int,
    ): Pair<String, Pair<Int, Int>?>? {
        val client = status.server.connection
        if (!client.capabilities.hover) return null
        val hover = try {
            val document = client.open(status.uri, status.languageId, context.document.text)
            client.hover(document, context.document.positionAt(offset))
        } catch (failure: LanguageServerFailure) {
            null
        }
        if (hover == null) return null
        val text = HoverTextFormatter.flattenContents(hover.contents) ?: return null
        // The range is dropped when either end cannot be mapped to an offset, and the text is
        // kept.
        val range = hover.range?.let { range ->
            val from = context.document.offsetAt(range.start) ?: return@let null
            val to = context.document.offsetAt(range.end) ?: return@let null
            from to to
        }
        return text to range
    }

    /**
     * With no server highlights, the reply is an empty "ok".
     */
    override suspend fun getHighlights(request: HighlightRequest): HighlightResponse {
        val context = documentFor(request.buffer, request.offset)
            ?: return HighlightResponse("resync")
        return queue.computeOnce("${request.buffer.owner}/highlights") {
            highlightsAt(context, request.offset)
                ?: HighlightResponse("ok")
        } ?: HighlightResponse("superseded")
    }

    /**
     * A missing status, a missing capability or a failed request gives null.
     */
    private suspend fun highlightsAt(context: DocumentContext, offset: Int): HighlightResponse? {
        val status = features.status(context.root, context.fileName) ?: return null
        val client = status.server.connection
        if (!client.capabilities.documentHighlight) return null
        val highlights = try {
            val document = client.open(status.uri, status.languageId, context.document.text)
            client.highlights(document, context.document.positionAt(offset))
        } catch (failure: LanguageServerFailure) {
            return null
        }
        val uses = highlights.mapNotNull {
            val from = context.document.offsetAt(it.range.start) ?: return@mapNotNull null
            val to = context.document.offsetAt(it.range.end) ?: return@mapNotNull null
            // Empty or reversed ranges are left out.
            if (to <= from) return@mapNotNull null
            // Kinds other than write and read, a missing kind included, are reported as "text".
            val kind = when (it.kind) {
                DocumentHighlightKind.Write -> "write"
                DocumentHighlightKind.Read -> "read"
                else -> "text"
            }
            HighlightUseResponse(from, to, kind)
        }
        // Highlights are sorted by start, then by end.
        return HighlightResponse("ok", uses.sortedWith(compareBy({ it.from }, { it.to })), "server")
    }

    /**
     * A reversed range fails before the document lookup, while the range end can only be checked
     * against the file length once the document is known.
     */
    override suspend fun getInlayHints(request: InlayHintRequest): InlayHintResponse {
        if (request.to < request.from) throw EditException(400, "The range ends before it starts.")
        val context = documentFor(request.buffer, request.from)
            ?: return InlayHintResponse("resync")
        if (request.to > context.document.text.length)
            throw EditException(400, "That range is outside the file.")
        val kinds = request.kinds.toSet()
        // An empty kind set replies "ok" without contacting the server.
        if (kinds.isEmpty()) return InlayHintResponse("ok")
        return queue.computeOnce("${request.buffer.owner}/inlay") {
            inlayHints(context, request.from, request.to, kinds)
                ?: InlayHintResponse("ok")
        } ?: InlayHintResponse("superseded")
    }

    /**
     * A missing status, a missing capability or a failed request gives null.
     */
    private suspend fun inlayHints(
        context: DocumentContext,
        from: Int,
        to: Int,
        kinds: Set<String>,
    ): InlayHintResponse? {
        val status = features.status(context.root, context.fileName) ?: return null
        val client = status.server.connection
        if (!client.capabilities.inlayHint) return null
        val hints = try {
            val document = client.open(status.uri, status.languageId, context.document.text)
            client.inlayHints(document, Range(context.document.positionAt(from), context.document.positionAt(to)))
        } catch (failure: LanguageServerFailure) {
            return null
        }
        val items = hints.mapNotNull {
            val kind = when (it.kind) {
                InlayHintKind.Type -> "type"
                InlayHintKind.Parameter -> "parameter"
                else -> "other"
            }
            // Hints of kind "other" are always kept; type and parameter hints only when requested.
            if (kind != "other" && kind !in kinds) return@mapNotNull null
            val offset = context.document.offsetAt(it.position) ?: return@mapNotNull null
            val text = when {
                // A label made of parts is joined from their values, with missing values as empty
                // text.
                it.label.isLeft -> it.label.left
                else -> it.label.right.orEmpty().joinToString("") { part -> part.value ?: "" }
            }
            // Hints whose text is blank are left out.
            if (text.isBlank()) return@mapNotNull null
            // The tooltip is either a plain string or the value of its markup content.
            val tooltip = it.tooltip?.let { value -> if (value.isLeft) value.left else value.right?.value }
            InlayHintItemResponse(offset, text, kind, it.paddingLeft == true, it.paddingRight == true, tooltip)
        }
        // Hints are sorted by offset, then by kind name.
        return InlayHintResponse("ok", items.sortedWith(compareBy({ it.offset }, { it.kind })), "server")
    }

    /**
     * The qualifier before the offset decides the order; with no qualifier the list is returned
     * unchanged.
     */
    private fun rankSymbols(found: List<SymbolResponse>, context: DocumentContext, offset: Int): List<SymbolResponse> {
        val receiver = CallHint.parse(context.document.text, offset, context.index).qualifier
            ?: return found
        // Symbols that mention the receiver come first.
        return found.sortedWith(compareBy { if (it.signature.contains(receiver)) 0 else 1 })
    }

    /**
     * Fails with 409 when no folder is open. getAndSet swaps the root atomically, and any change,
     * the first call included, clears the documents and the ranked completions.
     */
    private fun openRoot(): Path {
        val root = workspace.openFolder() ?: throw EditException(409, "Open a folder first.")
        if (rootPath.getAndSet(root) != root) {
            documents.clear()
            cache.clear()
        }
        return root
    }

    private fun documentFor(buffer: BufferSync, offset: Int): DocumentContext? {
        val root = openRoot()
        // Leading slashes are removed so that the path resolves under the root rather than as an
        // absolute path.
        val file = buffer.file.trimStart('/')
        val target = root.resolve(file).normalize()
        // Rejects "lib:" paths, paths that leave the root after normalizing, such as "../x", and
        // the root itself.
        if (file.startsWith("lib:") || !target.startsWith(root) || target == root)
            throw EditException(400, "${buffer.file} is not a file of the open folder.")
        val document = try {
            // A null document means the buffer has to be synced again, so the caller replies
            // "resync".
            documents.lookup(buffer.copy(file = file))
        } catch (cause: FileTooLongException) {
            throw EditException(413, cause.message.orEmpty())
        } ?: return null
        // The offset may equal the text length, which is the place just after the last character.
        if (offset !in 0..document.text.length)
            throw EditException(400, "That place is outside the file.")
        return DocumentContext(root, file, LanguageRegistry.findLanguage(file), document)
    }

    /**
     * Bundles the root, the relative file name, the file's language and its document for one
     * request.
     */
    private class DocumentContext(
        val root: Path,
        val fileName: String,
        val index: CompletionLanguage,
        val document: Document,
    )

    companion object {
        /**
         * Default signature triggers, which are also merged into the triggers the server reports.
         */
        private val signatureTriggers = listOf("(", ",")
        private val chosenPattern = Regex("[\\w+#-]{1,40}:(member|name)")
    }
}
