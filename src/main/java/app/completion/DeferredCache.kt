package app.completion

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

/**
 * Cache that runs at most one concurrent [computeOnce] per key.
 *
 * Issuing a new call for a key cancels and replaces any in-flight
 * call for the same key; the replaced call then returns `null`
 * while its caller is still active.
 */
class DeferredCache {
    private val deferreds = ConcurrentHashMap<String, Deferred<*>>()

    suspend fun <T> computeOnce(key: String, block: suspend () -> T): T? = coroutineScope {
        // Lazy start registers this call, cancelling the one it replaces, before its block runs.
        val deferred = async(start = CoroutineStart.LAZY) { block() }
        deferreds.put(key, deferred)?.cancel()
        try {
            deferred.await()
        } catch (e: CancellationException) {
            // Null only for a replaced call; a cancelled caller gets the exception.
            if (deferred.isCancelled && isActive) null else throw e
        } finally {
            // Removes only this call's entry, never a newer one.
            deferreds.remove(key, deferred)
        }
    }
}
