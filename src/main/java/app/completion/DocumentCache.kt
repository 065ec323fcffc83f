package app.completion

import com.altatix.client.request.BufferSync
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Per-file document snapshots, built either from full text or from range
 * diffs against a cached base version.
 */
class DocumentCache(
    private val maxEntries: Int = 32,
    private val maxLength: Int = 20_000_000
) {
    private val entries = ConcurrentHashMap<String, CacheEntry>()
    private val clock = AtomicLong()

    /**
     * Resolves [sync] to a snapshot, updating the cache in place. Returns null
     * when a diff arrives without a matching base or the resulting text length
     * disagrees with the client's. Throws [FileTooLongException] when the
     * buffer exceeds the length limit.
     */
    fun lookup(sync: BufferSync): Document? {
        val fullText = sync.text
        // Without full text, the client's declared length is checked before any work.
        val length = fullText?.length ?: sync.length
        if (length > maxLength) {
            throw FileTooLongException(maxLength)
        }
        var used: Document? = null
        // compute runs atomically per file, and `used` carries its result out of the lambda.
        entries.compute(sync.file) { _, previous ->
            val doc = when {
                fullText != null ->
                    Document(sync.owner, sync.version, fullText).takeIf { it.text.length == sync.length }
                // Diffs apply only to a snapshot from the same owner.
                previous != null && previous.document.owner == sync.owner ->
                    when (previous.document.version) {
                        sync.version -> previous.document
                        sync.base -> previous.document.applyChanges(sync.version, sync.changes)
                        else -> null
                    }
                else -> null
            }
            // The length is rechecked so a diff result that disagrees with the client's length is
            // rejected.
            used = doc?.takeIf { it.text.length == sync.length }
            // On failure the previous entry is returned, so the cached base survives. If there was
            // none, no mapping is created.
            used?.let { CacheEntry(it, clock.incrementAndGet()) } ?: previous
        }
        // Over the entry budget: drop the least recently used snapshot.
        if (entries.size > maxEntries) {
            val oldest = entries.entries.minByOrNull { it.value.lastUsed }
            if (oldest != null) {
                // Two-argument remove skips the entry if another lookup refreshed it meanwhile.
                entries.remove(oldest.key, oldest.value)
            }
        }
        return used
    }

    fun clear() {
        entries.clear()
    }

    private class CacheEntry(val document: Document, val lastUsed: Long)
}
