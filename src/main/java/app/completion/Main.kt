/*
 * Runs the completion engine as a line protocol over standard input and output. main reads one
 * JSON object per line, holding a "call" name and a "request" tree, passes both to Engine.call and
 * prints one JSON answer per line. Engine builds its parts once, in dependency order: the
 * workspace feeds the symbol index, registry and handler, and the Copilot service feeds the inline
 * service. call sends editor calls to LspHandler, Copilot calls to InlineCompletionService and
 * cache calls to the monitor.
 */
package app.completion

import com.altatix.client.Json
import com.altatix.completion.Recents
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import storage.CacheFactory
import storage.CacheMonitor
import tools.jackson.databind.JsonNode

/**
 * The engine for one open folder, joined as the editor runs it. Its settings come from the
 * environment: COMPLETION_CACHE_DIR (the disk caches), COPILOT_INSTALL_DIR (where Copilot's
 * server is installed) and COPILOT_COMMAND (a command line that runs instead of the installed
 * Copilot server).
 */
class Engine(
    folder: Path,
    environment: Map<String, String> = System.getenv(),
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val show: (String) -> Unit = { System.err.println(it) },
) {
    // With no COMPLETION_CACHE_DIR, the caches go under the user's home, in .cache/completion.
    private val cacheDir = Path.of(environment["COMPLETION_CACHE_DIR"] ?: "${System.getProperty("user.home")}/.cache/completion")
    // The folder is made absolute and normalized once, so every part that resolves paths against
    // it sees the same root.
    val workspace = Workspace(folder.toAbsolutePath().normalize())
    val symbols = SymbolIndex(workspace)
    val monitor = CacheMonitor()
    // The recents store is attached to the same monitor that answers the "caches" and "clearCache"
    // calls.
    val recents = Recents(Recents.openSpace(CacheFactory(cacheDir)), scope).also { it.attachMonitor(monitor) }
    val registry = ServerRegistry(workspace)
    val handler = LspHandler(workspace, symbols, recents, registry)
    val installer = CopilotInstaller(Path.of(environment["COPILOT_INSTALL_DIR"] ?: "$cacheDir/copilot"))
    // When COPILOT_COMMAND is set, it becomes a function that trims it and splits it on runs of
    // whitespace, so " node  server.js --stdio" gives three words and no argument can hold a
    // space; when unset, null is passed.
    val copilot = CopilotService(
        installer,
        workspace::openFolder,
        ProgressTracker(show),
        scope,
        environment["COPILOT_COMMAND"]?.let { command -> { command.trim().split(Regex("\\s+")) } },
        environment,
    )
    val inline = InlineCompletionService(workspace::openFolder, copilot)

    /** Answers the call [name] with [request], as the editor sends them. */
    suspend fun call(name: String, request: JsonNode): Any = when (name) {
        "complete" -> handler.complete(read(request))
        "resolveCompletion" -> handler.resolveCompletion(read(request))
        "completionChosen" -> handler.completionChosen(read(request))
        "getSignature" -> handler.getSignature(read(request))
        "getHover" -> handler.getHover(read(request))
        "getHighlights" -> handler.getHighlights(read(request))
        "getInlayHints" -> handler.getInlayHints(read(request))
        "checkStatus" -> inline.checkStatus()
        "getAuthStatus" -> inline.getAuthStatus()
        "getServerStatus" -> inline.getServerStatus()
        "signIn" -> inline.signIn()
        "signOut" -> inline.signOut()
        "getStatus" -> inline.getStatus()
        "fetchSuggestions" -> inline.fetchSuggestions(read(request))
        "reportOutcome" -> inline.reportOutcome(read(request))
        "installCopilot" -> {
            // Progress is only shown, never returned; a download of unknown size prints "?" as its
            // total.
            copilot.installServer { show("GitHub Copilot install: ${it.bytes} of ${it.total ?: "?"} bytes") }
            inline.getStatus()
        }
        "stopCopilot" -> {
            copilot.stopServer()
            inline.getStatus()
        }
        "caches" -> monitor.reports()
        "clearCache" -> mapOf("cleared" to monitor.clear(request.path("name").asString()))
        else -> throw EditException(400, "There is no call named $name.")
    }

    // The reified type lets each branch of call name no class: the target type is the parameter
    // type of the handler method it feeds.
    private inline fun <reified T> read(request: JsonNode): T = Json.mapper.treeToValue(request, T::class.java)
}

/** Opens the folder named by the argument and answers one JSON call a line on standard input. */
fun main(args: Array<String>) {
    // Exactly one argument is required; anything else prints the usage and exits with status 2.
    val folder = args.singleOrNull() ?: run {
        System.err.println("Usage: Main FOLDER")
        exitProcess(2)
    }
    val engine = Engine(Path.of(folder))
    runBlocking {
        // The loop ends when readLine returns null at the end of input; blank lines get no answer.
        for (line in generateSequence(::readLine)) {
            if (line.isBlank()) continue
            // An EditException keeps its own code, and any other exception becomes a 500 with its
            // message, or its text when it has none, so a bad line never ends the loop.
            val answer = try {
                val message = Json.mapper.readTree(line)
                engine.call(message.path("call").asString(), message.path("request"))
            } catch (e: EditException) {
                mapOf("error" to e.code, "message" to e.message)
            } catch (e: Exception) {
                mapOf("error" to 500, "message" to (e.message ?: e.toString()))
            }
            // A call that returns Unit is written as {}, so every non-blank line gets exactly one
            // JSON line back.
            println(Json.mapper.writeValueAsString(if (answer == Unit) emptyMap<String, Any>() else answer))
        }
    }
    // Exits as soon as input ends, without waiting for work still running in the engine's scope.
    exitProcess(0)
}
