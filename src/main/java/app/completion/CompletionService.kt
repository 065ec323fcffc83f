/*
 * Sends completion requests for a document to a candidate's language server connection and turns
 * its items into a SourceResult, then fills in detail for an item the user picks. complete checks
 * the completion capability, waits for readiness, opens the buffer text, builds a trigger context
 * and requests completion with at most one retry. Each item carries a PendingItem, so resolve
 * later reaches the same server item and connection. LanguageServerFailure never leaves either
 * public method; it becomes a ready or unavailable response.
 */
package app.completion

import com.altatix.client.response.CompletionResolveResponse
import com.altatix.client.response.CompletionServerResponse
import com.altatix.languageserver.LanguageServerFailure
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionTriggerKind
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import kotlin.time.Duration

/**
 * timeout is passed to awaitReady together with the descriptor's own ready timeout.
 */
internal class CompletionService(
    private val host: CompletionResolver,
    private val timeout: Duration,
) {
    // Answers a language server completion request.
    suspend fun complete(
        candidate: CompletionResolver.Candidate,
        request: SourceRequest,
    ): SourceResult {
        val connection = candidate.provider.connection
        val descriptor = candidate.provider.descriptor
        // Without a declared completion capability, no request is sent and the caller gets an
        // unavailable response naming the server.
        val provided = connection.capabilities.completion
            ?: return unavailable("The ${descriptor.displayName(candidate.label)} language server does not complete code.")
        return try {
            connection.awaitReady(timeout, descriptor.readyTimeout())
            val fetched = connection.open(candidate.path, candidate.label, request.document.text)
            val context = when {
                // The trigger counts as a trigger character only if the server declared it; otherwise
                // a fuzzy request asks the server to continue an incomplete list.
                request.trigger != null && request.trigger in provided.triggerCharacters ->
                    CompletionContext(CompletionTriggerKind.TriggerCharacter, request.trigger)
                request.fuzzy -> CompletionContext(CompletionTriggerKind.TriggerForIncompleteCompletions)
                else -> CompletionContext(CompletionTriggerKind.Invoked)
            }
            // The request position is the end of the hint range, converted into the line and
            // character form of the opened text.
            val position = request.document.positionAt(request.hint.end)
            val result = withRetry { connection.requestCompletion(fetched, position, context) }
            // markUsed runs only after the request succeeds; a failure goes straight to
            // failureResult.
            candidate.provider.markUsed()
            SourceResult(
                items = result.items.map { item ->
                    CompletionItemMapper.toCompletion(
                        item = item,
                        req = request,
                        resolved = provided.resolve,
                        data = PendingItem(item, candidate),
                        line = position.line,
                    )
                },
                incomplete = result.isIncomplete,
                response = CompletionServerResponse(status = "ready"),
                names = provided.triggerCharacters.toSet(),
            )
        } catch (failure: LanguageServerFailure) {
            failureResult(failure, candidate)
        }
    }

    // Adds detail, documentation and additional edits to a selected completion item.
    suspend fun resolve(item: CompletionEntry, request: SourceRequest): CompletionResolveResponse {
        // Items that complete did not produce carry no PendingItem and resolve to an empty
        // response.
        val pending = item.data as? PendingItem ?: return CompletionResolveResponse()
        val full = try {
            pending.candidate.provider.connection.resolveItem(pending.item)
        } catch (failure: LanguageServerFailure) {
            // If resolving fails, the unresolved item from complete is formatted instead, so the
            // caller still gets what the list already had.
            pending.item
        }
        return CompletionResolveResponse(
            detail = full.detail?.takeIf(String::isNotBlank)?.let {
                HoverTextFormatter.formatCode(it, pending.candidate.label)
            },
            documentation = HoverTextFormatter.extractText(full.documentation),
            textEdits = CompletionItemMapper.toBufferChanges(full.additionalTextEdits, request.document),
        )
    }

    private fun failureResult(failure: LanguageServerFailure, candidate: CompletionResolver.Candidate): SourceResult {
        val label = candidate.provider.descriptor.displayName(candidate.label)
        // STALE_DOCUMENT and INVALID_POSITION are not logged and give an empty ready result, so
        // the editor shows no items rather than a message.
        if (failure.kind != LanguageServerFailure.Kind.STALE_DOCUMENT &&
            failure.kind != LanguageServerFailure.Kind.INVALID_POSITION
        ) {
            System.err.println("Completion: the $label language server failed: $failure")
        }
        return when (failure.kind) {
            LanguageServerFailure.Kind.STALE_DOCUMENT,
            LanguageServerFailure.Kind.INVALID_POSITION -> SourceResult(
                response = CompletionServerResponse(status = "ready"),
            )
            LanguageServerFailure.Kind.TIMEOUT -> unavailable(
                "The $label language server did not answer in time. It may still be loading the project.",
            )
            LanguageServerFailure.Kind.REMOTE ->
                unavailable("The $label language server could not complete here.")
            LanguageServerFailure.Kind.UNSUPPORTED,
            LanguageServerFailure.Kind.LIMIT ->
                unavailable("${failure.message}.")
            else -> {
                // Any kind not listed above, such as the server stopping, makes host.activate run
                // for this candidate before reporting unavailable.
                host.activate(candidate)
                unavailable("The $label language server stopped. The next completion starts it again.")
            }
        }
    }

    /**
     * Also used directly by complete when the server lacks completion support.
     */
    fun unavailable(message: String) = SourceResult(
        response = CompletionServerResponse(status = "unavailable", message = message),
    )

    // Repeats a request once if the server cancelled it or reported modified content.
    private suspend fun <T> withRetry(block: suspend () -> T): T = try {
        block()
    } catch (failure: LanguageServerFailure) {
        // Only REMOTE failures with a ContentModified or ServerCancelled code repeat. For example,
        // ContentModified followed by a success returns the second result. A second failure
        // propagates unchanged.
        if (failure.kind == LanguageServerFailure.Kind.REMOTE &&
            failure.code() in retryableErrorCodes
        ) {
            block()
        } else {
            throw failure
        }
    }

    /**
     * Holds the raw server item and its candidate, so resolve sends resolveItem to the connection
     * that produced the item.
     */
    private class PendingItem(
        val item: CompletionItem,
        val candidate: CompletionResolver.Candidate,
    )

    private companion object {
        val retryableErrorCodes = setOf(
            ResponseErrorCode.ContentModified.value,
            ResponseErrorCode.ServerCancelled.value,
        )
    }
}
