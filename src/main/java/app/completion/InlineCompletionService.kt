/*
 * Serves an editor's inline-suggestion and sign-in calls through a Copilot client, scoped to
 * whichever folder pathProvider returns. fetchSuggestions checks that folder and clears the buffer
 * cache when it changes. It then keeps the requested file inside the folder, looks up the cached
 * buffer and checks the caret. Finally it builds an InlinePlace and runs the engine through the
 * per-owner queue, turning failures into status strings. The status, sign-in and sign-out calls
 * delegate to the client and then report the current status, which includes four outcome counters
 * kept by reportOutcome.
 */
package app.completion

import com.altatix.client.request.InlineOutcomeRequest
import com.altatix.client.request.InlineSuggestRequest
import com.altatix.client.response.InlineCountsResponse
import com.altatix.client.response.InlineSignInResponse
import com.altatix.client.response.InlineStatusResponse
import com.altatix.client.response.InlineSuggestResponse
import com.altatix.client.response.InlineSuggestionResponse
import com.altatix.completion.inline.InlinePlace
import com.altatix.completion.inline.copilot.CopilotStatus
import com.altatix.languageserver.LanguageServerFailure
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

/** Serves inline suggestions and Copilot status for the open folder. */
class InlineCompletionService(
    private val pathProvider: () -> Path?,
    private val client: CopilotService,
    private val engine: InlineSuggestionSource = InlineSuggester(client),
    private val documents: DocumentCache = DocumentCache(),
) : InlineSuggestService {

    /** Runs suggestion requests per buffer owner. */
    private val queue = DeferredCache()

    /** The folder the cached buffers belong to. */
    @Volatile
    private var openFolder: Path? = null

    /**
     * These counters only ever grow and are never reset, not even on a folder change;
     * toStatusResponse copies them into every status reply.
     */
    private val shownCount = AtomicInteger()
    private val acceptedCount = AtomicInteger()
    private val partialCount = AtomicInteger()
    private val droppedCount = AtomicInteger()

    override suspend fun getStatus(): InlineStatusResponse = client.currentStatus().toStatusResponse()

    /** Refreshes the status, then reports it. */
    override suspend fun getServerStatus(): InlineStatusResponse {
        // ensureSession runs first and its result goes into checkStatus, so a session exists
        // before the refresh; getStatus then reads the refreshed currentStatus.
        client.checkStatus(client.ensureSession())
        return getStatus()
    }

    override suspend fun checkStatus(): InlineStatusResponse = client.awaitStatus().toStatusResponse()

    /** Start the device flow. */
    override suspend fun signIn(): InlineSignInResponse {
        val status = client.beginSignIn()

        return InlineSignInResponse(
            user = status.user,
            userCode = status.userCode,
            verificationUri = status.verificationUri,
        )
    }

    override suspend fun getAuthStatus(): InlineStatusResponse {
        client.completeSignIn()

        return getStatus()
    }

    override suspend fun signOut(): InlineStatusResponse {
        client.signOut()

        return getStatus()
    }

    override suspend fun fetchSuggestions(request: InlineSuggestRequest): InlineSuggestResponse {
        val folder = pathProvider() ?: throw EditException(
            code = 409,
            detail = "Open a folder first."
        )

        // The first call always takes this branch, because openFolder starts as null.
        if (folder != openFolder) {
            // A new folder drops the cached buffers.
            documents.clear()

            openFolder = folder
        }

        // normalize removes ".." segments before the containment check, so a file of "../x" under
        // /w becomes /x and is rejected. Path.startsWith compares whole name elements, so /work2
        // does not count as inside /work.
        val path = folder.resolve(request.buffer.file).normalize()

        if (!path.startsWith(folder)) {
            throw EditException(
                code = 400,
                detail = "That file is not in the open folder."
            )
        }

        // A null lookup yields a "resync" reply with no version. This is what follows a folder
        // change that emptied the cache.
        val buffer = documents.lookup(request.buffer) ?: return InlineSuggestResponse(
            status = "resync",
        )

        // The offset may equal the text length, so a caret at the end of a 10-character text is
        // accepted with any offset from 0 to 10.
        if (request.offset !in 0..buffer.text.length) {
            throw EditException(
                code = 400,
                detail = "The caret is outside the file."
            )
        }

        // Joining the Path's name elements gives "/" separators on every platform, for example
        // src\a\B.kt becomes src/a/B.kt.
        val relativePath = folder.relativize(path).joinToString("/")

        // tabSize is clamped, so 0 becomes 1 and 40 becomes 16.
        val place = InlinePlace(
            path = relativePath,
            uri = path.toUri().toString(),
            buffer = buffer,
            offset = request.offset,
            invoked = request.invoked,
            tabSize = request.tabSize.coerceIn(1..16),
            insertSpaces = request.insertSpaces,
        )

        val suggestions = try {
            // A null result from computeOnce is answered as "superseded", the same reply a
            // STALE_DOCUMENT failure gets below.
            queue.computeOnce(request.buffer.owner) { engine.getSuggestions(place) }
                ?: return InlineSuggestResponse(
                status = "superseded",
            )
        } catch (e: LanguageServerFailure) {
            if (e.kind == LanguageServerFailure.Kind.STALE_DOCUMENT) {
                return InlineSuggestResponse(
                    status = "superseded",
                )
            }

            // Other language-server failures are logged and reported as "unavailable"; exceptions
            // of any other type propagate to the caller.
            System.err.println("Inline suggestions: Copilot did not answer: ${e.message}")

            return InlineSuggestResponse(
                status = "unavailable",
                version = buffer.version,
            )
        }

        // The version is the one the buffer had when it was looked up, before the engine ran.
        return InlineSuggestResponse(
            status = "ok",
            version = buffer.version,
            suggestions = suggestions.map { inlineSuggestion ->
                InlineSuggestionResponse(
                    id = inlineSuggestion.id,
                    text = inlineSuggestion.text,
                    from = inlineSuggestion.from,
                    to = inlineSuggestion.to,
                )
            },
        )
    }

    override suspend fun reportOutcome(request: InlineOutcomeRequest) {
        when (request.outcome) {
            "shown" -> {
                shownCount.incrementAndGet()

                engine.reportShown(request.id)
            }

            "accepted" -> {
                acceptedCount.incrementAndGet()

                // The whole suggestion was taken, however long it is.
                engine.reportAccepted(suggestionId = request.id, acceptedLength = Int.MAX_VALUE)
            }

            "partial" -> {
                partialCount.incrementAndGet()

                // A negative length is sent as 0.
                engine.reportAccepted(
                    suggestionId = request.id,
                    acceptedLength = request.length.coerceAtLeast(0),
                )
            }

            "dropped" -> {
                // Dropped suggestions are only counted; the engine is not told about them.
                droppedCount.incrementAndGet()
            }

            else -> {
                // An unknown outcome leaves every counter unchanged.
                throw EditException(
                    code = 400,
                    detail = "Unknown outcome ${request.outcome}.",
                )
            }
        }
    }

    /**
     * version is null while the installer has no release. The four counters are read one at a
     * time, so they can reflect slightly different moments.
     */
    private fun CopilotStatus.toStatusResponse(): InlineStatusResponse {
        return InlineStatusResponse(
            status = "copilot",
            state = state.id,
            user = user,
            message = message,
            version = client.serverInstaller.release?.version,
            counts = InlineCountsResponse(
                shown = shownCount.get(),
                accepted = acceptedCount.get(),
                partial = partialCount.get(),
                dropped = droppedCount.get(),
            ),
        )
    }
}
