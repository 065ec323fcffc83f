package app.completion

import com.altatix.completion.inline.copilot.CopilotSignIn
import com.altatix.completion.inline.copilot.CopilotState
import com.altatix.completion.inline.copilot.CopilotStatus
import com.altatix.languagehost.install.InstallProgress
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import com.altatix.languageserver.SessionStatus
import com.altatix.notification.Work
import com.google.gson.JsonObject
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs GitHub Copilot's language server as a subprocess and tracks its sign-in status.
 *
 * [commandOverride], when given, supplies the server command instead of the installed server.
 */
class CopilotService(
    val serverInstaller: CopilotInstaller,
    private val workspaceProvider: () -> Path?,
    private val progressTracker: ProgressTracker,
    private val scope: CoroutineScope,
    private val commandOverride: (() -> List<String>?)? = null,
    private val environment: Map<String, String> = System.getenv(),
    private val editorVersion: String = "dev",
) {
    private val mutableStatus = MutableStateFlow(CopilotStatus(CopilotState.STOPPED))
    private val status: StateFlow<CopilotStatus> = mutableStatus.asStateFlow()

    /**
     * The process command for the session, or null when there is no runnable server.
     *
     * The override wins; otherwise it is the installed server.
     */
    private fun resolveCommand(): List<String>? {
        // An override that returns null falls through to the installed server; a non-null one is
        // used even when nothing is installed.
        commandOverride?.invoke()?.let { return it }
        val path = serverInstaller.serverPath
        return if (path != null && serverInstaller.isInstalled) {
            // The server is told to talk over standard input and output.
            listOf(path.toString(), "--stdio")
        } else {
            null
        }
    }

    /**
     * Serialises starting and stopping so that at most one session is recorded at a time.
     */
    private val lock = Mutex()

    /** The running session; changed only under [lock]. */
    @Volatile private var session: ActiveSession? = null

    /** The running session and the workspace it serves. */
    private class ActiveSession(
        val path: Path,
        val connection: LanguageServerConnection,
    )

    private fun computeStatus(): CopilotStatus =
        when {
            /**
             * Unsupported needs both no release and no override, so an override still lets Copilot
             * run where no release exists.
             */
            serverInstaller.release == null && resolveCommand() == null ->
                CopilotStatus(
                    state = CopilotState.UNSUPPORTED,
                    message = "GitHub Copilot has no build for this kind of computer yet.",
                )

            resolveCommand() == null ->
                CopilotStatus(state = CopilotState.NOT_INSTALLED)

            // A failure stays on show until something replaces it.
            status.value.state == CopilotState.FAILED -> status.value

            else -> CopilotStatus(state = CopilotState.STOPPED)
        }

    /**
     * The current status while a session is ready; otherwise one computed off the calling thread.
     */
    suspend fun currentStatus(): CopilotStatus {
        // This reads session outside the lock, which is why the field is volatile; a ready session
        // skips the computation and returns the published status.
        return if (session?.connection?.statusFlow?.value?.phase == SessionStatus.Phase.READY) {
            status.value
        } else {
            // Resolving the command may call the override and query the installer, so it runs on
            // the IO dispatcher.
            runInterruptible(Dispatchers.IO) { computeStatus() }
        }
    }

    /** Install Copilot's server, reporting it as tracked work. */
    suspend fun installServer(onProgress: suspend (InstallProgress) -> Unit = {}) {
        val task = progressTracker.begin(Work("copilot-install", "GitHub Copilot install"))
        try {
            serverInstaller.install(onProgress)
            task.finish("")
        } catch (e: CancellationException) {
            task.cancel()
            throw e
        } catch (e: InterruptedException) {
            task.cancel()
            throw e
        } catch (e: Throwable) {
            task.fail(Failures.describe(e))
            throw e
        }
    }

    /** Start (or reuse) a server for the open workspace. */
    suspend fun ensureSession(): LanguageServerConnection =
        lock.withLock {
            val path = workspaceProvider() ?: throw EditException(409, "Open a folder first.")
            val current = session
            // A session is reused only for the same workspace and only while ready; a different
            // folder or a session that is not ready is replaced.
            if (current != null && current.path == path && current.connection.statusFlow.value.phase == SessionStatus.Phase.READY) {
                current.connection
            } else {
                // The old session is cleared before shutdown, so a shutdown that throws never
                // leaves a stopped connection recorded as current.
                current?.let {
                    session = null
                    it.connection.shutdown()
                }
                val started = startServer(path)
                session = ActiveSession(path, started)
                started
            }
        }

    private suspend fun startServer(path: Path): LanguageServerConnection {
        val command =
            runInterruptible(Dispatchers.IO) { resolveCommand() }
                ?: throw EditException(
                    409,
                    "Install GitHub Copilot first (Settings › Editor › Inline suggestions).",
                )
        // Starting is published before launch; a failed launch replaces it with failed, and a
        // successful one with the sign-in check's result.
        mutableStatus.value = CopilotStatus(CopilotState.STARTING)

        val options =
            SessionOptions(
                command = ServerCommand(command, path),
                // The editor identifies itself to Copilot.
                initializationOptions =
                    mapOf(
                        "editorInfo" to mapOf("name" to "WTFCode", "version" to editorVersion),
                        "editorPluginInfo" to mapOf("name" to "WTFCode Copilot", "version" to editorVersion),
                    ),
                settings = buildSettings(),
                methods = AuthMethods.allMethods,
                initTimeout = SessionTimeouts(60.seconds, 20.seconds),
                // Copilot pushes its status changes as notifications.
                onNotification = { method, params -> handleStatusNotification(method, params) },
            )

        val started =
            try {
                LanguageServerConnection.start(scope, options)
            } catch (failure: LanguageServerFailure) {
                System.err.println("Copilot: the server did not start: ${failure.message}")
                mutableStatus.value =
                    CopilotStatus(
                        state = CopilotState.FAILED,
                        message = "GitHub Copilot's server did not start. Try again, or install it again from Settings.",
                    )
                // Rethrown after the failed status is published; no session is recorded, because
                // the old one was already cleared.
                throw failure
            }

        // Until the caller records it, a started server that fails or is cancelled here is shut down.
        try {
            ServerLog.instance.logger().register(started.settings(), "GitHub Copilot")

            // Every fresh start asks for the sign-in status, so the status never stays at starting
            // once the server is up.
            checkStatus(started)
        } catch (e: Throwable) {
            withContext(NonCancellable) { started.shutdown() }
            throw e
        }
        return started
    }

    /**
     * Ask the server whether it is signed in and publish the answer; a failed request counts as no
     * answer.
     */
    suspend fun checkStatus(serverSession: LanguageServerConnection) {
        val reported =
            try {
                serverSession.request<AuthMethods.SignInResult>(AuthMethods.checkStatusRequest, emptyMap())
            } catch (failure: LanguageServerFailure) {
                System.err.println("Copilot: checkStatus failed: ${failure.message}")
                null
            }
        // No answer maps to failed, not signed out.
        mutableStatus.value = mapSignInStatus(reported?.status, reported?.user)
    }

    /** Step one of signing in: get a code to type into GitHub. */
    suspend fun beginSignIn(): CopilotSignIn {
        val serverSession = ensureSession()
        val reply = serverSession.request<AuthMethods.DeviceFlowResult>(AuthMethods.signInRequest, emptyMap())
        // Without a code there is no device flow: publish the reported status instead.
        return if (reply?.userCode == null) {
            mutableStatus.value = mapSignInStatus(reply?.status, reply?.user)
            CopilotSignIn(user = reply?.user)
        } else {
            // The server may omit the verification address, so GitHub's device page is used then.
            CopilotSignIn(userCode = reply.userCode, verificationUri = reply.verificationUri ?: "https://github.com/login/device")
        }
    }

    /**
     * Step two: wait while GitHub approves the code, then confirm who signed in by asking the server.
     */
    suspend fun completeSignIn(): String {
        val task = progressTracker.begin(Work("copilot-sign-in", "GitHub Copilot sign-in"))
        try {
            val serverSession = ensureSession()
            // The wait covers the user approving the code.
            serverSession.executeCommand("github.copilot.finishDeviceFlow", emptyList(), 15.minutes)
            checkStatus(serverSession)
            val signedIn = status.value.user
            // A check that reports no user ends the sign-in as a 401, and the task is marked
            // failed.
            if (signedIn == null) {
                throw EditException(
                    401,
                    "GitHub did not confirm the sign-in. Try again.",
                )
            }
            task.finish("Signed in as $signedIn.")
            return signedIn
        } catch (e: CancellationException) {
            task.cancel()
            throw e
        } catch (e: InterruptedException) {
            task.cancel()
            throw e
        } catch (e: Throwable) {
            task.fail(Failures.describe(e))
            throw e
        }
    }

    /**
     * Signing out starts a session when none is running, then shows signed out whatever the
     * server's reply held.
     */
    suspend fun signOut() {
        val serverSession = ensureSession()
        serverSession.request<Any?>(AuthMethods.signOutRequest, emptyMap())
        mutableStatus.value = CopilotStatus(CopilotState.SIGNED_OUT)
    }

    /** Stop the subprocess. Safe to call when none is running. */
    suspend fun stopServer() {
        lock.withLock {
            session?.connection?.shutdown()
            session = null
        }
    }

    /** Start the session if needed, then return the status. */
    suspend fun awaitStatus(): CopilotStatus {
        // This may start the server; the status returned is the one its sign-in check published.
        ensureSession()
        return status.value
    }

    /**
     * Applies Copilot's `didChangeStatus` notifications to the status by compare-and-set.
     */
    private fun handleStatusNotification(method: String, params: Any?) {
        // Every other notification method is ignored.
        if (method != "didChangeStatus") return
        // Fields that are missing or not primitives count as absent; busy then defaults to false.
        val reported = params as? JsonObject ?: return
        val kind = reported["kind"]?.takeIf { it.isJsonPrimitive }?.asString
        val busy = reported["busy"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        val message = reported["message"]?.takeIf { it.isJsonPrimitive }?.asString
        if (!message.isNullOrBlank()) {
            System.err.println("Copilot status ($kind): $message")
        }
        // The update lambda can run more than once when another writer changes the status at the
        // same time, so it only derives a new value from current and has no side effects.
        mutableStatus.update { current ->
            when (kind) {
                // "Normal" is ready only when an account is signed in.
                "Normal" -> {
                    // Without a signed-in user, Normal keeps the current state and only updates
                    // busy.
                    if (current.user != null) {
                        CopilotStatus(state = CopilotState.READY, user = current.user, busy = busy)
                    } else {
                        current.copy(busy = busy)
                    }
                }
                "Warning" ->
                    CopilotStatus(
                        state = CopilotState.WARNING,
                        user = current.user,
                        message = "GitHub Copilot could not be reached just now. It tries again by itself.",
                    )
                "Error" -> {
                    // An error with no known user means signed out; with a user it means the
                    // account has no access.
                    if (current.user == null) {
                        CopilotStatus(state = CopilotState.SIGNED_OUT, user = null, message = null)
                    } else {
                        CopilotStatus(
                            state = CopilotState.NO_ACCESS,
                            user = current.user,
                            message =
                                "GitHub Copilot refused this account: check its subscription, or sign in again.",
                        )
                    }
                }
                "Inactive" ->
                    current.copy(
                        message = "GitHub Copilot is off for this file.",
                        busy = false,
                    )
                else -> current
            }
        }
    }

    /**
     * Null means the server gave no answer, which shows as failed; any unknown label counts as
     * signed out.
     */
    private fun mapSignInStatus(label: String?, user: String?): CopilotStatus =
        when (label) {
            "NotAuthorized" ->
                CopilotStatus(
                    state = CopilotState.NO_ACCESS,
                    user = user,
                    message =
                        "This GitHub account has no Copilot. GitHub Copilot Free is enough to use it here.",
                )
            "MaybeOk", "OK", "AlreadySignedIn" -> CopilotStatus(state = CopilotState.READY, user = user)
            null ->
                CopilotStatus(
                    state = CopilotState.FAILED,
                    message = "GitHub Copilot did not say whether it is signed in. Try again.",
                )
            // Any other label means signed out.
            else -> CopilotStatus(state = CopilotState.SIGNED_OUT)
        }

    /**
     * Settings sent to Copilot: telemetry off, plus any proxy and GitHub Enterprise host found in the
     * environment.
     */
    private fun buildSettings(): Map<String, Any?> =
        buildMap {
            // Telemetry is sent as off on every start, whatever the environment holds.
            put("telemetry", mapOf("telemetryLevel" to "off"))
            // Both spellings of the proxy variable are honoured.
            val proxy = environment["HTTPS_PROXY"] ?: environment["https_proxy"]
            if (!proxy.isNullOrBlank()) {
                put("http", mapOf("proxy" to proxy))
            }
            // A GH_HOST other than github.com points Copilot at GitHub Enterprise.
            if (!environment["GH_HOST"].isNullOrBlank() && environment["GH_HOST"] != "github.com") {
                put("github-enterprise", mapOf("uri" to "https://${environment["GH_HOST"]}"))
            }
        }
}
