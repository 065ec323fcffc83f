/*
 * Runs one language server process and talks LSP to it through lsp4j over the process's standard
 * streams. start launches the process, starts listening and watches for its exit. initialize then
 * sends initialize, records which features the server offered, sends initialized and the settings,
 * and moves status from STARTING to READY. Feature calls check those recorded capabilities and go
 * through call, which tracks each future in pending, bounds the wait and maps JSON-RPC errors to
 * failures. open keeps per-URI versions under a mutex, and Client answers what the server sends;
 * stop, run on process exit or shutdown, fails every pending request.
 */
package app.completion

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.SessionOptions
import com.altatix.languageserver.SessionStatus
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CompletionCapabilities
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemCapabilities
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightCapabilities
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverCapabilities
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintCapabilities
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.InlineCompletionContext
import org.eclipse.lsp4j.InlineCompletionItem
import org.eclipse.lsp4j.InlineCompletionList
import org.eclipse.lsp4j.InlineCompletionParams
import org.eclipse.lsp4j.InlineCompletionTriggerKind
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.ParameterInformationCapabilities
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpCapabilities
import org.eclipse.lsp4j.SignatureHelpContext
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SignatureInformationCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.JsonRpcException
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethodProvider
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The one client of a language server process, over JSON-RPC on its standard input and output.
 * Every failure comes out as a [com.altatix.languageserver.LanguageServerFailure].
 */
class LanguageServerConnection private constructor(
    private val process: Process,
    private val options: SessionOptions,
) {
    class CompletionFeature(val triggerCharacters: List<String>, val resolve: Boolean)
    class SignatureFeature(val triggerCharacters: List<String>, val retriggerCharacters: List<String>)
    /**
     * Built once in initialize from what the server advertised. A null feature or false flag makes
     * the matching method throw UNSUPPORTED instead of sending.
     */
    class Capabilities(
        val completion: CompletionFeature?,
        val signatureHelp: SignatureFeature?,
        val hover: Boolean,
        val documentHighlight: Boolean,
        val inlayHint: Boolean,
    )

    /** The open document's version and the text the server last got. */
    private class OpenDocument(val version: Int, val text: String)

    /**
     * Starts as STARTING; initialize moves it to READY and stop to STOPPED, while progress only
     * changes busy and task, never the phase.
     */
    private val status = MutableStateFlow(SessionStatus(SessionStatus.Phase.STARTING))
    /**
     * The command's directory as a URI serves as rootUri and as the one workspace folder. The
     * folder's name falls back to the URI when the path has no file name, as for a filesystem
     * root.
     */
    private val folder = options.command.directory.toUri().toString()
    private val workspaceFolder = WorkspaceFolder(folder, options.command.directory.fileName?.toString() ?: folder)

    /** Requests still waiting for an answer; they fail as STOPPED when the process goes away. */
    private val pending = ConcurrentHashMap.newKeySet<CompletableFuture<*>>()

    /** Open `$/progress` tokens and their titles; only touched on the message thread. */
    private val tasks = LinkedHashMap<Any, String>()

    /**
     * documents is read and written only under documentsLock, so the version of each URI goes up
     * by one with no gaps or repeats.
     */
    private val documentsLock = Mutex()
    private val documents = HashMap<String, OpenDocument>()
    /**
     * Set by the first shutdown call; later calls return at once.
     */
    private val closing = AtomicBoolean(false)
    /**
     * Set in initialize. Reading capabilities or calling a feature method before then throws, but
     * start only returns after initialize has set it.
     */
    private lateinit var features: Capabilities

    /**
     * lsp4j runs its message reading and handling on these threads. Daemon threads do not hold the
     * JVM open, and stop shuts the pool down.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "language-server-${process.pid()}").apply { isDaemon = true }
    }
    /**
     * Client answers what the server sends, and remoteProxy turns LanguageServer calls into
     * JSON-RPC messages on the process's stdin, reading answers from its stdout.
     */
    private val launcher: Launcher<LanguageServer> = Launcher.Builder<LanguageServer>()
        .setLocalService(Client())
        .setRemoteInterface(LanguageServer::class.java)
        .setInput(process.inputStream)
        .setOutput(process.outputStream)
        .setExecutorService(executor)
        .create()
    private val server: LanguageServer = launcher.remoteProxy

    val statusFlow: StateFlow<SessionStatus> get() = status.asStateFlow()
    val capabilities: Capabilities get() = features

    fun settings(): Map<String, Any?> = options.settings

    /** Asks the server to shut down and exit, within the shutdown timeout, then ends the process. */
    suspend fun shutdown() {
        if (closing.getAndSet(true)) return
        try {
            // The whole exchange shares one shutdown timeout. When it runs out, withTimeoutOrNull
            // gives null and the finally block still ends the process.
            withTimeoutOrNull(options.initTimeout.shutdown) {
                try {
                    // The shutdown request is awaited before the exit notification goes out. A
                    // failure of either is ignored, so the wait for the process still happens.
                    call { server.shutdown() }
                    server.exit()
                } catch (ignored: LanguageServerFailure) {
                } catch (ignored: JsonRpcException) {
                }
                // Waits for the process to exit on its own.
                process.onExit().await()
            }
        } finally {
            // destroyForcibly has no effect on a process that already exited; stop then fails
            // anything still pending.
            process.destroyForcibly()
            stop()
        }
    }

    /**
     * Waits up to [timeout] for the server to be ready, then up to [readyTimeout] for it to be idle;
     * a server still busy after that is asked anyway.
     */
    suspend fun awaitReady(timeout: Duration, readyTimeout: Duration) {
        // The first phase after STARTING is READY or STOPPED; reaching neither in time is a
        // TIMEOUT failure.
        val reached = withTimeoutOrNull(timeout) {
            status.first { it.phase != SessionStatus.Phase.STARTING }
        } ?: throw LanguageServerFailure(LanguageServerFailure.Kind.TIMEOUT, "The language server was not ready within $timeout")
        if (reached.phase == SessionStatus.Phase.STOPPED) throw stopped()
        // The result is ignored: the wait ends once the server is idle, leaves READY or times out.
        // In every case the phase is checked again, since the process may have died meanwhile.
        withTimeoutOrNull(readyTimeout) { status.first { it.phase != SessionStatus.Phase.READY || !it.busy } }
        if (status.value.phase == SessionStatus.Phase.STOPPED) throw stopped()
    }

    /** Sends a request registered through [SessionOptions.methods]; the result has that method's type. */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> request(method: JsonRpcMethod, params: Map<String, Any?>): T =
        call { launcher.remoteEndpoint.request(method.methodName, params) } as T

    /**
     * Works like request, but the caller may set the timeout.
     */
    suspend fun executeCommand(command: String, arguments: List<Any?>, timeout: Duration = REQUEST_TIMEOUT): Any? =
        call(timeout) { server.workspaceService.executeCommand(ExecuteCommandParams(command, arguments)) }

    /**
     * No answer is awaited; a STOPPED session or a broken stream throws a STOPPED failure.
     */
    fun sendNotification(method: String, params: Any?) {
        send { launcher.remoteEndpoint.notify(method, params) }
    }

    /**
     * Brings the server's copy of [uri] up to [text]: opened at version 1 the first time, the full
     * text at the next version when it changed, nothing when it did not.
     */
    suspend fun open(uri: String, languageId: String, text: String): VersionedTextDocumentIdentifier =
        documentsLock.withLock {
            // The lock is held across the send, so two callers on the same URI cannot send version
            // 3 before version 2. For example, the first call sends didOpen at 1; a changed text
            // sends didChange at 2, carrying the whole text as one change with no range; the same
            // text again sends nothing and stays at 2.
            val known = documents[uri]
            val version = when {
                known == null -> {
                    send { server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, languageId, 1, text))) }
                    1
                }
                known.text != text -> {
                    val next = known.version + 1
                    send {
                        server.textDocumentService.didChange(
                            DidChangeTextDocumentParams(
                                VersionedTextDocumentIdentifier(uri, next),
                                listOf(TextDocumentContentChangeEvent(text)),
                            ),
                        )
                    }
                    next
                }
                else -> known.version
            }
            // The entry is stored only after the send succeeded, so a failed send leaves the old
            // version and text in place.
            documents[uri] = OpenDocument(version, text)
            VersionedTextDocumentIdentifier(uri, version)
        }

    suspend fun requestCompletion(document: VersionedTextDocumentIdentifier, position: Position, context: CompletionContext): CompletionList {
        if (features.completion == null) throw unsupported("completion")
        // The server may answer with a bare item list, wrapped here as a complete list
        // (isIncomplete false), or with null, which becomes an empty complete list.
        val result = call { server.textDocumentService.completion(CompletionParams(id(document), position, context)) }
        return result?.map({ CompletionList(false, it) }, { it }) ?: CompletionList(false, emptyList())
    }

    suspend fun resolveItem(item: CompletionItem): CompletionItem {
        // Only a server that set resolveProvider to true is asked; false and missing both count as
        // unsupported.
        if (features.completion?.resolve != true) throw unsupported("completion resolve")
        return call { server.textDocumentService.resolveCompletionItem(item) }
    }

    suspend fun signatureHelp(document: VersionedTextDocumentIdentifier, position: Position, context: SignatureHelpContext): SignatureHelp? {
        if (features.signatureHelp == null) throw unsupported("signature help")
        return call { server.textDocumentService.signatureHelp(SignatureHelpParams(id(document), position, context)) }
    }

    suspend fun hover(document: VersionedTextDocumentIdentifier, position: Position): Hover? {
        if (!features.hover) throw unsupported("hover")
        return call { server.textDocumentService.hover(HoverParams(id(document), position)) }
    }

    suspend fun highlights(document: VersionedTextDocumentIdentifier, position: Position): List<DocumentHighlight> {
        if (!features.documentHighlight) throw unsupported("document highlight")
        // A null answer becomes an empty list.
        return call { server.textDocumentService.documentHighlight(DocumentHighlightParams(id(document), position)) }
            ?: emptyList()
    }

    suspend fun inlayHints(document: VersionedTextDocumentIdentifier, range: Range): List<InlayHint> {
        if (!features.inlayHint) throw unsupported("inlay hints")
        return call { server.textDocumentService.inlayHint(InlayHintParams(id(document), range)) } ?: emptyList()
    }

    /**
     * A null answer gives an empty list, a bare item list is returned as it is, and an
     * InlineCompletionList gives its items. The cast is unchecked, so an answer of another shape
     * fails where it is used.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun inlineCompletions(document: VersionedTextDocumentIdentifier, position: Position, invoked: Boolean, options: FormattingOptions): List<InlineCompletionItem> {
        val kind = if (invoked) InlineCompletionTriggerKind.Invoked else InlineCompletionTriggerKind.Automatic
        // InlineParams adds formattingOptions next to the standard fields when the params are
        // serialized.
        val params = InlineParams(id(document), position, InlineCompletionContext(kind), options)
        // Sent by name: the result is still read as the inline completion result type.
        val result = call { launcher.remoteEndpoint.request("textDocument/inlineCompletion", params) }
            as Either<List<InlineCompletionItem>, InlineCompletionList>?
        return result?.map({ it }, { it.items }) ?: emptyList()
    }

    /** Inline completion params with the formatting options some servers read. */
    private class InlineParams(
        document: TextDocumentIdentifier,
        position: Position,
        context: InlineCompletionContext,
        val formattingOptions: FormattingOptions,
    ) : InlineCompletionParams(document, position, context)

    /**
     * The requests built here take an unversioned identifier, so only the URI is passed on.
     */
    private fun id(document: VersionedTextDocumentIdentifier) = TextDocumentIdentifier(document.uri)

    /**
     * Sends a request and waits at most [timeout] for its answer; cancelling the caller cancels it
     * on the server too.
     */
    private suspend fun <T> call(timeout: Duration = REQUEST_TIMEOUT, send: () -> CompletableFuture<T>): T {
        /**
         * Checked first, so nothing is sent on a dead session.
         */
        if (status.value.phase == SessionStatus.Phase.STOPPED) throw stopped()
        /**
         * lsp4j throws JsonRpcException when it cannot send, which means the stream to the process
         * is gone.
         */
        val future = try {
            send()
        } catch (e: JsonRpcException) {
            throw stopped(e)
        }
        /**
         * The future joins pending before the second phase check. stop either finds it in pending
         * or has already set STOPPED, which the check below sees, so no caller waits on a dead
         * process.
         */
        pending += future
        // The process may have gone between the check above and here.
        if (status.value.phase == SessionStatus.Phase.STOPPED) future.completeExceptionally(stopped())
        try {
            // Wrapped, so a null answer is not taken for a timeout; an outer timeout stays a cancellation.
            val answer = withTimeoutOrNull(timeout) { Result.success(future.await()) }
                ?: throw LanguageServerFailure(LanguageServerFailure.Kind.TIMEOUT, "The language server did not answer within $timeout")
            // The server's error answer arrives as ResponseErrorException, whose message and code
            // become a REMOTE failure; any other JSON-RPC failure while waiting means the
            // connection broke.
            return answer.getOrThrow()
        } catch (e: ResponseErrorException) {
            val error = e.responseError
            throw LanguageServerFailure(LanguageServerFailure.Kind.REMOTE, error.message ?: "The language server failed", error.code, e)
        } catch (e: JsonRpcException) {
            throw stopped(e)
        } finally {
            // Removed whatever the outcome, so pending holds only futures still in flight.
            pending -= future
        }
    }

    private fun send(notify: () -> Unit) {
        // Maps failures the same way call does, for messages that get no answer.
        if (status.value.phase == SessionStatus.Phase.STOPPED) throw stopped()
        try {
            notify()
        } catch (e: JsonRpcException) {
            throw stopped(e)
        }
    }

    private fun stopped(cause: Throwable? = null) =
        LanguageServerFailure(LanguageServerFailure.Kind.STOPPED, "The language server stopped", cause = cause)

    private fun unsupported(feature: String) =
        LanguageServerFailure(LanguageServerFailure.Kind.UNSUPPORTED, "The language server does not offer $feature")

    /** Marks the session stopped and fails whatever still waits on the server. */
    private fun stop() {
        // The phase is set before the futures are failed, so a call registering its future at this
        // moment sees STOPPED at its second check.
        status.value = SessionStatus(SessionStatus.Phase.STOPPED)
        pending.forEach { it.completeExceptionally(stopped()) }
        // shutdown lets running tasks finish and refuses new ones.
        executor.shutdown()
    }

    private suspend fun initialize() {
        // processId is this JVM's pid, which LSP servers use to notice that their parent has gone.
        val params = InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            rootUri = folder
            workspaceFolders = listOf(workspaceFolder)
            initializationOptions = options.initializationOptions
            capabilities = clientCapabilities()
        }
        val result = try {
            // The initialize request has its own timeout. On any failure, including cancellation,
            // the process is killed before the error goes on, so start leaves no server running.
            call(options.initTimeout.initialize) { server.initialize(params) }
        } catch (e: Throwable) {
            process.destroyForcibly()
            throw e
        }
        // Capabilities are stored before initialized is sent, and the settings go out right after
        // it through didChangeConfiguration.
        features = capabilitiesOf(result.capabilities)
        send { server.initialized(InitializedParams()) }
        send { server.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(options.settings)) }
        // Only STARTING becomes READY, so a session stopped meanwhile stays STOPPED.
        status.update { if (it.phase == SessionStatus.Phase.STARTING) it.copy(phase = SessionStatus.Phase.READY) else it }
    }

    /** The settings section a `workspace/configuration` item asks for, by dotted name; null when absent. */
    private fun section(name: String?): Any? {
        if (name == null) return options.settings
        // Each dotted step descends one map level: "python.analysis" yields
        // settings["python"]["analysis"], and a missing key or a non-map value on the way yields
        // null.
        return name.split('.').fold(options.settings as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
    }

    private fun progress(params: ProgressParams) {
        // The token is a string or a number, and get returns whichever is set. A notification
        // without a token is ignored.
        val key = params.token?.get() ?: return
        // Only work-done progress values (Left) count, and of those only begin and end; report and
        // other values return without touching status.
        when (val note = params.value?.takeIf { it.isLeft }?.left) {
            is WorkDoneProgressBegin -> tasks[key] = note.title
            is WorkDoneProgressEnd -> tasks.remove(key)
            else -> return
        }
        // LinkedHashMap keeps insertion order, so the task shown is the last one still open in
        // that order. With none open, busy turns false and task null, and a STOPPED status is left
        // as it is.
        val task = tasks.values.lastOrNull()
        status.update { if (it.phase == SessionStatus.Phase.STOPPED) it else it.copy(busy = task != null, task = task) }
    }

    /** Every message the server sends reaches this one place. */
    private inner class Client : Endpoint, JsonRpcMethodProvider {
        /**
         * The standard client methods plus those in options.methods, which lsp4j needs in order to
         * decode their params and results. A custom method with a standard name replaces the
         * standard entry.
         */
        override fun supportedMethods(): Map<String, JsonRpcMethod> =
            ServiceEndpoints.getSupportedMethods(LanguageClient::class.java) + options.methods.associateBy { it.methodName }

        /**
         * Each configuration item gets its section, in order, and the folder request gets the
         * single workspace folder. Progress creation, capability registration and message requests
         * are acknowledged with null; everything else fails with MethodNotFound.
         */
        override fun request(method: String, parameter: Any?): CompletableFuture<*> = when (method) {
            "workspace/configuration" ->
                CompletableFuture.completedFuture((parameter as ConfigurationParams).items.map { section(it.section) })
            "workspace/workspaceFolders" ->
                CompletableFuture.completedFuture(listOf(workspaceFolder))
            "window/workDoneProgress/create", "client/registerCapability", "client/unregisterCapability", "window/showMessageRequest" ->
                CompletableFuture.completedFuture(null)
            else -> CompletableFuture.failedFuture<Any?>(
                ResponseErrorException(ResponseError(ResponseErrorCode.MethodNotFound, "Unsupported request method: $method", null)),
            )
        }

        /**
         * Progress drives the busy state, logs and diagnostics are dropped, and any other
         * notification goes to options.onNotification on the message thread.
         */
        override fun notify(method: String, parameter: Any?) {
            when (method) {
                "$/progress" -> progress(parameter as ProgressParams)
                "window/logMessage", "textDocument/publishDiagnostics" -> Unit
                else -> options.onNotification(method, parameter)
            }
        }
    }

    companion object {
        /**
         * The wait for every request that does not name its own timeout.
         */
        private val REQUEST_TIMEOUT = 30.seconds

        /**
         * Starts the server process in the command's directory and initializes it; returns once it is
         * ready. The process ends with [scope].
         */
        suspend fun start(scope: CoroutineScope, options: SessionOptions): LanguageServerConnection {
            val process = try {
                // Starting a process can block, so it runs on the IO dispatcher and can be
                // interrupted if the caller is cancelled. An IOException becomes a STOPPED
                // failure.
                runInterruptible(Dispatchers.IO) {
                    // The server's stderr goes to this process's stderr, leaving the server's
                    // stdout to JSON-RPC alone.
                    ProcessBuilder(options.command.command)
                        .directory(options.command.directory.toFile())
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start()
                }
            } catch (e: IOException) {
                throw LanguageServerFailure(
                    LanguageServerFailure.Kind.STOPPED,
                    "The language server could not start: ${e.message}",
                    cause = e,
                )
            }
            val connection = LanguageServerConnection(process, options)
            // Listening must start before initialize, or the initialize answer would never be
            // read.
            connection.launcher.startListening()
            // When the process exits, or the scope is cancelled during the wait, the finally block
            // kills the process and stops the session; this is what ties the process's life to the
            // scope.
            scope.launch {
                try {
                    process.onExit().await()
                } finally {
                    process.destroyForcibly()
                    connection.stop()
                }
            }
            connection.initialize()
            return connection
        }

        /**
         * Tells the server which features and formats this client handles. For example, declaring
         * work-done progress is what lets the server send the $/progress notifications that set
         * busy.
         */
        private fun clientCapabilities() = ClientCapabilities().apply {
            workspace = WorkspaceClientCapabilities().apply {
                configuration = true
                workspaceFolders = true
            }
            textDocument = TextDocumentClientCapabilities().apply {
                completion = CompletionCapabilities(
                    CompletionItemCapabilities(true).apply {
                        documentationFormat = listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT)
                        insertReplaceSupport = true
                        labelDetailsSupport = true
                        resolveSupport = CompletionItemResolveSupportCapabilities(listOf("detail", "documentation", "additionalTextEdits"))
                    },
                ).apply { contextSupport = true }
                signatureHelp = SignatureHelpCapabilities(
                    SignatureInformationCapabilities(listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT)).apply {
                        parameterInformation = ParameterInformationCapabilities(true)
                        activeParameterSupport = true
                    },
                    true,
                )
                hover = HoverCapabilities(listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT), false)
                documentHighlight = DocumentHighlightCapabilities()
                inlayHint = InlayHintCapabilities()
            }
            window = WindowClientCapabilities().apply { workDoneProgress = true }
        }

        private fun capabilitiesOf(server: ServerCapabilities) = Capabilities(
            completion = server.completionProvider?.let {
                // Missing trigger lists become empty; resolve counts only when resolveProvider is
                // exactly true.
                CompletionFeature(it.triggerCharacters.orEmpty(), it.resolveProvider == true)
            },
            signatureHelp = server.signatureHelpProvider?.let {
                SignatureFeature(it.triggerCharacters.orEmpty(), it.retriggerCharacters.orEmpty())
            },
            hover = offered(server.hoverProvider),
            documentHighlight = offered(server.documentHighlightProvider),
            inlayHint = offered(server.inlayHintProvider),
        )

        /**
         * A Boolean provider counts only when it is true; an options object counts whenever it is
         * present.
         */
        private fun offered(provider: Either<Boolean, *>?) =
            provider != null && (if (provider.isLeft) provider.left == true else provider.right != null)
    }
}
