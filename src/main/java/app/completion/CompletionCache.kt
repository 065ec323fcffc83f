package app.completion

import com.altatix.completion.source.Tier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Cache of collected [CompletionEntry]s, keyed by `(file, tier)`,
 * so that a later `resolve` call can find an item by its stamped id
 * without re-running the collect.
 *
 * The stamped item id is `<tierLetter><cacheId>.<index>`, where the
 * tier letter is the first character of [Tier.id] and `cacheId` is a
 * monotonically-increasing entry stamp. Because the file
 * participates in the key, a different file yields a different
 * entry; `find` against a now-stale id silently misses.
 *
 * The cache is bounded by [entriesPerTier] per tier; when full, the
 * entry with the lowest stamp is dropped on insert.
 */
class CompletionCache(private val entriesPerTier: Int = 32) {

    /**
     * One stored snapshot of a collect. `completions[i]` and
     * `sources[i]` form a parallel pair, with `index = i` baked into
     * the stamped id.
     */
    class CacheEntry(
        val id: Long,
        val request: SourceRequest,
        val completions: List<CompletionEntry>,
        val sources: List<CompletionSource>,
    ) {
        /**
         * Entry 7, index 3 gives the tier's first letter followed by "7.3"; find parses this same
         * shape back.
         */
        fun buildKey(tier: Tier, index: Int): String = "${tier.id.first()}$id.$index"
    }

    private val entries = ConcurrentHashMap<String, CacheEntry>()
    private val idCounter = AtomicLong()

    /**
     * Store [completions] under [tier] for [request]'s file and
     * return the resulting entry. Use [CacheEntry.buildKey] to
     * format ids for the stored items.
     */
    fun store(
        tier: Tier,
        request: SourceRequest,
        completions: List<CompletionEntry>,
        sources: List<CompletionSource>,
    ): CacheEntry {
        val entry = CacheEntry(idCounter.incrementAndGet(), request, completions, sources)
        // Replacing the entry for the same file and tier makes ids stamped from the old entry
        // miss in find, since the stamp no longer matches.
        entries[keyFor(request.file, tier)] = entry
        // The bound is the total across all tiers, and at most one entry is evicted per insert.
        if (entries.size > entriesPerTier * Tier.entries.size) {
            // Two-argument remove drops the oldest entry only if it is still mapped, so a
            // concurrent replacement of that key survives.
            entries.minByOrNull { it.value.id }?.let { (k, v) -> entries.remove(k, v) }
        }
        return entry
    }

    /**
     * Resolve [id] (a previously stamped entry id) within [file]'s
     * cached state. Returns `null` if the id is malformed or names no
     * known tier, the file has no entry for that tier, the entry id
     * has been replaced or evicted, or the index is out of range.
     */
    fun find(file: String, id: String): Triple<CompletionEntry, CompletionSource, SourceRequest>? {
        val tier = Tier.entries.firstOrNull { it.id.first() == id.firstOrNull() } ?: return null
        val entryId = id.drop(1).substringBefore('.').toLongOrNull() ?: return null
        // An id with no dot yields an empty string here and is rejected.
        val index = id.substringAfter('.', "").toIntOrNull() ?: return null
        val entry = entries[keyFor(file, tier)] ?: return null
        if (entry.id != entryId || index !in entry.completions.indices) return null
        return Triple(entry.completions[index], entry.sources[index], entry.request)
    }

    fun clear() = entries.clear()

    private fun keyFor(file: String, tier: Tier) = "$file\n${tier.id}"
}
