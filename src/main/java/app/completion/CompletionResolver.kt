package app.completion

import com.altatix.client.response.CompletionServerResponse
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Given a buffer path, resolves the completion provider (install/status check) or lists the
 * candidate providers through the [ProviderRegistry].
 */
class CompletionResolver(private val registry: ServerRegistry) {

    /** Outcome of installing/locating the provider for a buffer. */
    sealed interface Outcome {
        class Found(val candidate: Candidate) : Outcome
        class Failure(val message: String) : Outcome
    }

    class Candidate(val provider: ServerInstance, val path: String, val label: String)

    /** Resolves the provider for [base]/[relPath], installing first if needed. */
    suspend fun resolve(base: Path, relPath: String): Outcome? {
        /**
         * Null means no descriptor claims relPath, which differs from a Failure returned by
         * install.
         */
        val (source, resolved) = resolveProvider(base, relPath) ?: return null
        return when (val resolution = registry.install(source, resolved)) {
            is Resolution.Failed -> Outcome.Failure(resolution.reason)
            is Resolution.Resolved -> Outcome.Found(buildCandidate(resolution.server, base, relPath))
        }
    }

    /** The instant variant that never installs: a candidate only when not busy, else null. */
    suspend fun findCandidate(base: Path, relPath: String): Candidate? {
        val (source, resolved) = resolveProvider(base, relPath) ?: return null
        val server = registry.serverFor(source.key, resolved) ?: return null
        // Readiness is read once as a snapshot; a provider that turns busy afterwards is still
        // returned.
        return if (server.connection.statusFlow.value.busy) null
        else buildCandidate(server, base, relPath)
    }

    /** Install/readiness state of the provider for the buffer. */
    suspend fun status(base: Path, relPath: String): CompletionServerResponse {
        val (source, resolved) = resolveProvider(base, relPath) ?: return CompletionServerResponse("none")
        return when (val state = registry.stateOf(source, resolved)) {
            is InstallState.Running -> {
                val readiness = state.server.connection.statusFlow.value
                if (readiness.busy) CompletionServerResponse("starting", readiness.task)
                else CompletionServerResponse("ready")
            }

            is InstallState.Installing ->
                CompletionServerResponse("starting", "Installing")

            // Idle and Stopped carry no task text, unlike Installing, though all report
            // "starting".
            InstallState.Idle,
            InstallState.Stopped,
                -> CompletionServerResponse("starting")

            is InstallState.Crashed -> CompletionServerResponse("unavailable", state.reason)
            is InstallState.Errored -> CompletionServerResponse("unavailable", state.reason)
        }
    }

    /** Lists the resolvable candidate providers for the buffer. Triggers their install. */
    suspend fun listCandidates(base: Path, relPath: String): List<Candidate> =
        scanProviders(base, relPath).mapNotNull { (source, resolved) ->
            val resolution = registry.install(source, resolved)
            (resolution as? Resolution.Resolved)?.let { buildCandidate(it.server, base, relPath) }
        }

    /**
     * The non-installing candidates: only running providers that are not busy.
     */
    suspend fun collectCandidates(base: Path, relPath: String): List<Candidate> =
        scanProviders(base, relPath).mapNotNull { (source, resolved) ->
            val server = registry.serverFor(source.key, resolved)
            // Stopped, uninstalled and busy providers are all dropped alike, so the list may be
            // empty even when descriptors match.
            if (server == null || server.connection.statusFlow.value.busy) null
            else buildCandidate(server, base, relPath)
        }

    private suspend fun scanProviders(
        base: Path,
        relPath: String,
    ): List<Pair<LanguageServerDescriptor, Path>> =
        runInterruptible(Dispatchers.IO) { scanPaths(base, relPath, this) }

    /** Hands the provider of [candidate] back to the registry for activation. */
    fun activate(candidate: Candidate) {
        registry.activate(candidate.provider)
    }

    private fun buildCandidate(server: ServerInstance, base: Path, relPath: String): Candidate {
        // The path is normalized before becoming a URI, so "src/../a.kt" under base yields the
        // same buffer string as "a.kt".
        val buffer = base.resolve(relPath).normalize().toUri().toString()
        // labelFor may return null; the fallback takes the first configured label, and first()
        // throws NoSuchElementException when labels is empty.
        val label = server.config.labelFor(relPath) ?: server.config.labels.values.first()
        return Candidate(server, buffer, label)
    }

    /** The provider for [relPath] and its resolved root, or null when no source claims the path. */
    private suspend fun resolveProvider(
        base: Path,
        relPath: String,
    ): Pair<LanguageServerDescriptor, Path>? {
        val source = registry.descriptorFor(relPath) ?: return null
        // The resolver may block on the file system, so it runs on the IO dispatcher;
        // runInterruptible lets cancellation interrupt that thread.
        val resolved = runInterruptible(Dispatchers.IO) { resolvePath(source, base, relPath) }
        return source to resolved
    }

    companion object {
        private fun resolvePath(source: LanguageServerDescriptor, base: Path, relPath: String): Path =
            source.resolver(base, base.resolve(relPath).normalize())

        private fun scanPaths(
            base: Path,
            relPath: String,
            self: CompletionResolver,
        ): List<Pair<LanguageServerDescriptor, Path>> {
            val resolved = base.resolve(relPath).normalize()
            return self.registry
                .descriptorsFor(relPath)
                .map { it to it.resolver(base, resolved) }
                .filter { (source, path) -> source.matcher(path) }
        }
    }
}
