/*
 * Chooses and runs the language servers for the open folder's files. Descriptors are picked by
 * file extension in list order, the first being a file's primary server and the rest its
 * companions; a descriptor's resolver turns a file into a project root, and one server runs per
 * (descriptor key, root). install starts a server under a per-key mutex and stores an InstallState
 * that serverFor, stateOf and the status methods read; status lookups never start anything.
 * activate drops a failed server so the next install starts it anew.
 */
package app.completion

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import com.altatix.languageserver.SessionStatus
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A language server this program knows how to run, and the files it serves. */
class LanguageServerDescriptor(
    val key: String,
    val name: String,
    /** The program, looked up on PATH, and its arguments. */
    val command: List<String>,
    /** The languageId per file extension. */
    val labels: Map<String, String>,
    /** Files that mark a project root, such as .git. */
    private val markers: List<String>,
    private val timeout: Duration,
) {
    fun displayName(label: String): String = "$name ($label)"

    /** The project root of [file], a file under [base]: the nearest folder with a marker, else [base]. */
    fun resolver(base: Path, file: Path): Path {
        // Example: base /w, file /w/lib/a/x.py and pyproject.toml only in /w/lib: the walk checks
        // /w/lib/a, then /w/lib, and returns /w/lib; the base itself is checked last.
        val top = base.toAbsolutePath().normalize()
        var dir = file.toAbsolutePath().normalize().parent
        // The walk stops once it climbs above the base, so a file outside the base, or one with no
        // marker up to the base, gets the base.
        while (dir != null && dir.startsWith(top)) {
            if (markers.any { Files.exists(dir.resolve(it)) }) return dir
            dir = dir.parent
        }
        return top
    }

    /** Whether the server serves the project whose root [resolver] found at [path]. */
    fun matcher(path: Path): Boolean = Files.isDirectory(path)

    fun readyTimeout(): Duration = timeout
}

/** The labels of a running server. */
class ServerConfig(val labels: Map<String, String>) {
    /**
     * Keys on the text after the last dot of the last path part: "src/a.hpp" gives "hpp" and so
     * "cpp"; a name with no dot gives "", which no label map holds.
     */
    fun labelFor(relPath: String): String? = labels[extensionOf(relPath)]
}

/** One running server for one root. */
class ServerInstance(
    val connection: LanguageServerConnection,
    val descriptor: LanguageServerDescriptor,
    val root: Path,
) {
    val config: ServerConfig = ServerConfig(descriptor.labels)

    /** When a completion last succeeded, in epoch milliseconds; 0 if never. */
    var lastUsed: Long = 0
        private set

    fun markUsed() {
        lastUsed = System.currentTimeMillis()
    }
}

/**
 * The outcome of install: a server to use, or the reason none could be had, which install has also
 * stored as the key's state.
 */
sealed interface Resolution {
    class Resolved(val server: ServerInstance) : Resolution
    class Failed(val reason: String) : Resolution
}

/**
 * What stateOf reports per (descriptor key, root). Idle and Stopped are never stored: Idle is a
 * missing entry, and Stopped is derived from a Running server whose connection has stopped.
 */
sealed interface InstallState {
    object Idle : InstallState
    object Installing : InstallState
    class Running(val server: ServerInstance) : InstallState
    object Stopped : InstallState
    class Crashed(val reason: String) : InstallState
    class Errored(val reason: String) : InstallState
}

/** The language servers that exist and their running instances, per project root. */
class ServerRegistry(private val workspace: Workspace) {
    class Status(val server: ServerInstance, val uri: String, val languageId: String)

    /**
     * Servers start and shut down in this IO scope; the supervisor keeps one failing child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The state per (descriptor key, root); no entry means Idle. */
    private val states = ConcurrentHashMap<Pair<String, Path>, InstallState>()
    /**
     * One mutex per (key, root), made on first use and kept, so concurrent installs for one server
     * and root run in turn and start at most one process.
     */
    private val locks = ConcurrentHashMap<Pair<String, Path>, Mutex>()

    /** The first descriptor that serves [relPath]. */
    fun descriptorFor(relPath: String): LanguageServerDescriptor? = serving(relPath).firstOrNull()

    /** The companions: the descriptors after the first that serve [relPath]. */
    fun descriptorsFor(relPath: String): List<LanguageServerDescriptor> = serving(relPath).drop(1)

    /** The running server of [descriptor] for [root], started first if there is none. */
    suspend fun install(descriptor: LanguageServerDescriptor, root: Path): Resolution {
        val key = descriptor.key to root
        return locks.computeIfAbsent(key) { Mutex() }.withLock {
            // A Running entry whose connection has not stopped is reused; a stopped one falls
            // through and is replaced by a new start.
            serverFor(descriptor.key, root)
                ?.takeIf { it.connection.statusFlow.value.phase != SessionStatus.Phase.STOPPED }
                ?.let { return@withLock Resolution.Resolved(it) }
            // Only the program is checked, before anything starts, so a missing binary is stored
            // as Errored with its name instead of failing the start.
            val program = descriptor.command.first()
            if (!onPath(program)) {
                val reason = "The ${descriptor.name} language server is not installed: $program was not found on this machine."
                states[key] = InstallState.Errored(reason)
                return@withLock Resolution.Failed(reason)
            }
            states[key] = InstallState.Installing
            try {
                val options = SessionOptions(command = ServerCommand(descriptor.command, root))
                val server = ServerInstance(LanguageServerConnection.start(scope, options), descriptor, root)
                states[key] = InstallState.Running(server)
                Resolution.Resolved(server)
            } catch (cause: CancellationException) {
                states.remove(key)
                throw cause
            } catch (failure: LanguageServerFailure) {
                // A failure of the server itself is Crashed and any other exception is Errored;
                // both come back as Failed with the same reason.
                states[key] = InstallState.Crashed(failure.message)
                Resolution.Failed(failure.message)
            } catch (cause: Exception) {
                val reason = cause.message ?: cause.toString()
                states[key] = InstallState.Errored(reason)
                Resolution.Failed(reason)
            }
        }
    }

    /**
     * Any Running entry yields its server, even one whose connection has stopped; install and
     * stateOf check the phase themselves.
     */
    fun serverFor(key: String, root: Path): ServerInstance? =
        (states[key to root] as? InstallState.Running)?.server

    fun stateOf(descriptor: LanguageServerDescriptor, root: Path): InstallState {
        val state = states[descriptor.key to root] ?: return InstallState.Idle
        // A stored Running entry whose connection phase is STOPPED is reported as Stopped; any
        // other stored state is reported as it is.
        val stopped = state is InstallState.Running &&
            state.server.connection.statusFlow.value.phase == SessionStatus.Phase.STOPPED
        return if (stopped) InstallState.Stopped else state
    }

    /** Lets a failed [server] go and shuts it down, so the next request starts it again. */
    fun activate(server: ServerInstance) {
        // Removes the entry only while it still holds this very server, compared by identity, so a
        // newer server started for the same key is kept.
        states.computeIfPresent(server.descriptor.key to server.root) { _, state ->
            if (state is InstallState.Running && state.server === server) null else state
        }
        // Shutdown runs in the background; a LanguageServerFailure means the session is already
        // gone and is ignored.
        scope.launch {
            try {
                server.connection.shutdown()
            } catch (failure: LanguageServerFailure) {
                // It has stopped already.
            }
        }
    }

    /** The primary server running for [file] under [root], or null. */
    suspend fun status(root: Path, file: String): Status? {
        val descriptor = descriptorFor(file) ?: return null
        return statusOf(descriptor, root, file)
    }

    /** The companion servers running for [file] under [root]. */
    suspend fun otherStatuses(root: Path, file: String): List<Status> =
        descriptorsFor(file).mapNotNull { statusOf(it, root, file) }

    private suspend fun statusOf(descriptor: LanguageServerDescriptor, root: Path, file: String): Status? {
        val path = root.resolve(file).normalize()
        // The marker walk touches the file system, so it runs on the IO dispatcher; a server never
        // installed for the root found gives null rather than a start.
        val serverRoot = runInterruptible(Dispatchers.IO) { descriptor.resolver(root, path) }
        val server = serverFor(descriptor.key, serverRoot) ?: return null
        val label = server.config.labelFor(file) ?: return null
        return Status(server, path.toUri().toString(), label)
    }

    private fun serving(relPath: String): List<LanguageServerDescriptor> {
        // Keeps list order, so for a .py file pyright is primary and pylsp its companion.
        val extension = extensionOf(relPath)
        return descriptors.filter { extension in it.labels }
    }

    private companion object {
        val pythonMarkers = listOf("pyproject.toml", "setup.py", "setup.cfg", "pyrightconfig.json", ".git")
        val pythonLabels = mapOf("py" to "python", "pyi" to "python")

        /** The servers by file kind; the first that serves a file is its primary server, the rest its companions. */
        val descriptors = listOf(
            LanguageServerDescriptor(
                key = "clangd",
                name = "clangd",
                command = listOf("clangd", "--log=error", "--header-insertion-decorators=0"),
                labels = mapOf(
                    "c" to "c", "h" to "c",
                    "cc" to "cpp", "cpp" to "cpp", "cxx" to "cpp", "hpp" to "cpp", "hh" to "cpp",
                ),
                markers = listOf("compile_commands.json", "compile_flags.txt", ".git"),
                timeout = 30.seconds,
            ),
            LanguageServerDescriptor(
                key = "pyright",
                name = "pyright",
                command = listOf("pyright-langserver", "--stdio"),
                labels = pythonLabels,
                markers = pythonMarkers,
                timeout = 30.seconds,
            ),
            LanguageServerDescriptor(
                key = "pylsp",
                name = "pylsp",
                command = listOf("pylsp"),
                labels = pythonLabels,
                markers = pythonMarkers,
                timeout = 30.seconds,
            ),
        )

        /** Whether [program] is a path to an executable, or an executable in a folder on PATH. */
        fun onPath(program: String): Boolean {
            // A name with a separator is checked as a path; a bare name is searched in each
            // non-empty PATH entry, and with no PATH at all it is not found.
            if (program.contains(File.separatorChar)) return Files.isExecutable(Path.of(program))
            val path = System.getenv("PATH") ?: return false
            return path.split(File.pathSeparator).filter { it.isNotEmpty() }
                .any { Files.isExecutable(Path.of(it, program)) }
        }
    }
}

/** The extension of the file [name] ends with, or "" if it has none. */
private fun extensionOf(name: String): String =
    name.substringAfterLast('/').substringAfterLast('.', "")
