package com.altatix.completion

import com.altatix.cache.CacheReport
import com.altatix.cache.DiskPolicy
import com.altatix.client.Json
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import storage.CacheFactory
import storage.CacheMonitor
import storage.DiskCache
import tools.jackson.core.type.TypeReference

/**
 * The user's own past choices of completion items, with how often and when each was chosen,
 * kept per (project, context) and persisted to a disk cache. [recordUse] records a choice;
 * [lookupCounts] gives the counts to rank by.
 *
 * Writes are serialized through one actor drained in order on the IO dispatcher: the map is
 * already updated in memory (instant for the next reader), and the persist follows on the actor.
 */
class Recents(
    private val space: DiskCache?,
    scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private class Entry(val count: Int, val timestamp: Long)

    /** Keyed by workspace context too, so the same method in two work contexts has its own frequency. */
    private data class Key(val project: String, val context: String)

    private val cache = ConcurrentHashMap<Key, Map<String, Entry>>()
    // An unlimited channel means send never suspends and trySend in clear() does not fail for lack
    // of room.
    private val events = Channel<Any>(Channel.UNLIMITED)

    private data object Cleared

    init {
        scope.launch {
            for (event in events) {
                when (event) {
                    is Key -> runCatching { runInterruptible(Dispatchers.IO) { persist(event) } }
                    Cleared ->
                        runCatching {
                            runInterruptible(Dispatchers.IO) {
                                space?.clearAll()
                                // The disk is wiped and then refilled from memory, so choices
                                // recorded after clear() are not lost.
                                cache.keys.toList().forEach { persist(it) }
                            }
                        }
                    is CompletableDeferred<*> -> @Suppress("UNCHECKED_CAST") (event as CompletableDeferred<Unit>).complete(Unit)
                }
            }
        }
    }

    /** The frequency snapshot to rank by (loaded from disk the first time per key). */
    suspend fun lookupCounts(project: String, context: String): (String) -> Int {
        val map = cache[Key(project, context)] ?: loadCounts(project, context)
        // The returned lookup keeps this snapshot and does not see later choices.
        return { item -> map[item]?.count ?: 0 }
    }

    /** Record that the user chose [item]. */
    suspend fun recordUse(project: String, context: String, item: String) {
        if (item.isEmpty() || item.length > MAX_ITEM_LENGTH) return
        // Loading first means the first choice for a key is merged into the stored history instead
        // of replacing it with a one-entry map.
        loadCounts(project, context)
        val now = clock()
        val key = Key(project, context)
        cache.compute(key) { _, oldMap ->
            val map = oldMap ?: emptyMap()
            val count = (oldMap?.get(item)?.count ?: 0) + 1
            val updated = map + (item to Entry(count, now))
            // With 401 items, the 400 with the newest timestamps are kept, and the item just
            // chosen carries the current time.
            if (updated.size <= MAX_ENTRIES) {
                updated
            } else {
                // Prune by recency so the most recently used survive the cap.
                updated.entries
                    .sortedWith(compareByDescending<Map.Entry<String, Entry>> { it.value.timestamp })
                    .take(MAX_ENTRIES)
                    .associate { it.key to it.value }
            }
        }
        // The persist reads whatever map is current when the actor reaches it, so several queued
        // keys may write the same latest snapshot.
        events.send(Key(project, context))
    }

    /** Drop every project's history. */
    fun clear() {
        cache.clear()
        space?.clearAll()
        events.trySend(Cleared)
    }

    /** Attach the frequency cache's summary and a clear action to the monitor. */
    fun attachMonitor(monitor: CacheMonitor) {
        val space = this.space ?: return
        monitor.register(space.name(), { buildReport(space) }, this::clear)
    }

    private fun buildReport(space: DiskCache): CacheReport {
        val stats = space.stats()
        return CacheReport(
            space.name(),
            "disk",
            stats.entries,
            stats.bytes,
            stats.scopes,
            detail = CacheMonitor.describe(space.stats()),
        )
    }

    private suspend fun loadCounts(project: String, context: String): Map<String, Entry> {
        cache[Key(project, context)]?.let { return it }
        // Disk stores {item: [count, timestamp]}; a missing / unreadable file is an empty history,
        // while a cancelled read caches nothing.
        val loaded =
            runCatching {
                runInterruptible(Dispatchers.IO) { space?.read(project, context) }
                    ?.let { b ->
                        Json.mapper.readValue(b, mapType)
                            .mapValues { (_, v) -> Entry(v.getOrElse(0) { 0L }.toInt(), v.getOrElse(1) { 0L }) }
                    }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: emptyMap()
        // putIfAbsent lets a map that a concurrent load or recordUse already stored win, and the
        // disk copy is then dropped.
        return cache.putIfAbsent(Key(project, context), loaded) ?: loaded
    }

    private fun persist(key: Key) {
        val map = cache[key] ?: return
        // An empty history is never written.
        if (map.isEmpty()) return
        space ?: return
        val onDisk = map.mapValues { listOf(it.value.count.toLong(), it.value.timestamp) }
        space.write(key.project, key.context, Json.mapper.writeValueAsBytes(onDisk))
    }

    companion object {
        /** Retention of the recent-selection history's disk cache. */
        val ttl: Duration = Duration.ofDays(90)

        /** Open the recent-selection history's disk cache. */
        fun openSpace(factory: CacheFactory): DiskCache {
            return factory.open("completion-chosen", 1, DiskPolicy(ttl))
        }
        private const val MAX_ENTRIES = 400
        private const val MAX_ITEM_LENGTH = 200
        private val mapType = object : TypeReference<Map<String, List<Long>>>() {}
    }
}
