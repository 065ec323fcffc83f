package app.completion

import com.altatix.completion.inline.InlinePlace
import com.altatix.completion.inline.InlineSuggestion
import com.altatix.languageserver.LanguageServerFailure
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.InlineCompletionItem
import java.util.UUID

/**
 * Serves inline suggestions from the language server session of [CopilotService] and reports back to the server what
 * became of them.
 */
class InlineSuggester(private val client: CopilotService) : InlineSuggestionSource {

    private class CachedSuggestion(val item: InlineCompletionItem)

    /**
     * Guards every access to cache, since LinkedHashMap is not thread-safe and the report calls
     * may run concurrently with getSuggestions.
     */
    private val mutex = Mutex()

    /**
     * A small, bounded cache of the most recent suggestions, keyed by the id handed to the [InlineSuggestion]. It lets us send
     * lifecycle follow-ups back with the right item and drops the oldest entries once more than 32 are held.
     */
    private val cache: MutableMap<String, CachedSuggestion> = object : LinkedHashMap<String, CachedSuggestion>() {
        /**
         * Eviction follows insertion order, so reading an entry in reportShown or reportAccepted
         * never keeps it longer; the 33rd insert drops the first.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedSuggestion>?) = size > 32
    }

    /**
     * The last document announced with `textDocument/didFocus`, so it is only sent again when the focused document changes.
     */
    @Volatile
    private var focusedUri: String? = null

    override suspend fun getSuggestions(place: InlinePlace): List<InlineSuggestion> {
        // Paths flagged by the matcher are never sent to the language server.
        if (SecretFileMatcher.isSecretPath(place.path)) return emptyList()

        val lsp = client.ensureSession()

        val docItem = lsp.open(place.uri, LanguageIds.languageIdForPath(place.path), place.buffer.text)

        // Tell the server once per change of the focused document.
        if (focusedUri != place.uri) {
            lsp.sendNotification("textDocument/didFocus", mapOf("textDocument" to mapOf("uri" to place.uri)))
            focusedUri = place.uri
        }

        val position = place.buffer.positionAt(place.offset)
        val options = FormattingOptions(place.tabSize, place.insertSpaces)

        val items = lsp.inlineCompletions(docItem, position, place.invoked, options)
        val out = mutableListOf<InlineSuggestion>()

        for (item in items) {
            // Items with no text are skipped.
            val text = textOf(item) ?: continue

            // A suggestion may replace a range; without one it is a plain insertion at the caret.
            val start = item.range?.start?.let { place.buffer.offsetAt(it) } ?: place.offset
            val end = item.range?.end?.let { place.buffer.offsetAt(it) } ?: place.offset
            // A range whose start lies after its end cannot be applied and is dropped.
            if (start > end) continue

            // A fresh id per item means identical items from repeated requests get separate cache
            // entries.
            val id = UUID.randomUUID().toString()

            mutex.withLock { cache[id] = CachedSuggestion(item) }
            out += InlineSuggestion(id, text.replace("\r\n", "\n"), start, end)
        }

        return out
    }

    override suspend fun reportShown(id: String) {
        val item = mutex.withLock { cache[id] }?.item ?: return
        notifyServer { it.sendNotification("textDocument/didShowCompletion", mapOf("item" to item)) }
    }

    override suspend fun reportDismissed(id: String) {
        // Only dismissal removes the entry, so later reports for the same id are ignored; shown
        // and accepted leave it cached. The server is not told of a dismissal.
        mutex.withLock { cache.remove(id) }
    }

    override suspend fun reportAccepted(id: String, acceptedLength: Int) {
        val item = mutex.withLock { cache[id] }?.item ?: return
        val text = textOf(item).orEmpty()
        // Taking the whole text runs the item's acceptance command; part of it is a partial acceptance.
        if (acceptedLength >= text.length) {
            val cmd = item.command ?: return
            notifyServer { it.executeCommand(cmd.command, cmd.arguments ?: emptyList()) }
            return
        }

        notifyServer {
            it.sendNotification(
                "textDocument/didPartiallyAcceptCompletion",
                mapOf("item" to item, "acceptedLength" to acceptedLength),
            )
        }
    }

    /** Plain text comes from the left side, snippet text from the right. */
    private fun textOf(item: InlineCompletionItem): String? =
        item.insertText.let { if (it.isLeft) it.left else it.right?.value }

    /**
     * Sends a follow-up about a suggestion, logging instead of throwing when the language server fails.
     */
    private suspend fun notifyServer(block: suspend (LanguageServerConnection) -> Unit) {
        try {
            block(client.ensureSession())
        } catch (e: LanguageServerFailure) {
            System.err.println("Copilot: telling what became of a suggestion failed: ${e.message}")
        }
    }

}
