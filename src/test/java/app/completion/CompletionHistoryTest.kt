/*
 * Checks the history of completion choices. A chosen label ranks first in later completions, lasts
 * on disk across engines, shows in the cache report and goes when cleared. Further cases cover
 * which contexts and labels are recorded, the cap of 400 choices, a cancelled first read and ttl
 * expiry. Writes happen on the history's actor, so awaitValue and awaitReport poll the disk state
 * instead of checking at once. Every engine and Recents runs on one shared scope, which stop()
 * cancels and joins after each test.
 */
package app.completion

import com.altatix.cache.CacheReport
import com.altatix.client.Json
import com.altatix.client.request.BufferSync
import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.completion.Recents
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Duration
import java.time.Instant
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import storage.CacheFactory
import storage.CacheMonitor
import storage.DiskCache

/** Reads [read] every 20 ms until [done] holds or 10 s have passed, and gives the last reading. */
internal suspend fun <T> awaitValue(read: () -> T, done: (T) -> Boolean): T {
    // The deadline is taken from System.nanoTime, which only moves forward, so clock changes
    // cannot end the wait early or stretch it.
    val until = System.nanoTime() + Duration.ofSeconds(10).toNanos()
    while (true) {
        val value = read()
        // The last reading is returned even when done never held, so the caller's own assertion
        // shows the actual value instead of a timeout error.
        if (done(value) || System.nanoTime() > until) return value
        delay(20)
    }
}

/** The history is written on its actor: wait until the monitor's report shows [done]. */
internal suspend fun awaitReport(monitor: CacheMonitor, done: (CacheReport) -> Boolean): CacheReport =
    awaitValue({ monitor.reports().single() }, done)

class CompletionHistoryTest {
    @TempDir
    lateinit var dir: Path

    // Every engine and history runs on this scope, stopped before the temp dir is deleted.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = runBlocking { scope.coroutineContext.job.cancelAndJoin() }

    // Three functions share the prefix alpha, and the sixth line leaves "alpha" typed inside main,
    // so completion there has at least three alpha candidates.
    private val text = "fun alphaOne() {}\nfun alphaTwo() {}\nfun alphaThree() {}\n\nfun main() {\n    alpha\n}\n"

    private fun engine(): Engine {
        // Every call uses the same project folder and cache folder, so a second engine reads the
        // history the first one wrote.
        val folder = Files.createDirectories(dir.resolve("project"))
        Files.writeString(folder.resolve("Main.kt"), text)
        return Engine(folder, mapOf("COMPLETION_CACHE_DIR" to dir.resolve("cache").toString()), scope, show = {})
    }

    /** The slot and the labels of `complete` (tier instant) just after the typed `alpha`. */
    private suspend fun complete(engine: Engine): Pair<String, List<String>> {
        val buffer = BufferSync("Main.kt", "w1", 1, text = text, length = text.length)
        // Four spaces plus the five letters of "alpha" make 9, so the caret sits just after the
        // typed "alpha".
        val answer = engine.handler.complete(CompletionRequest(buffer, text.indexOf("    alpha") + 9, "instant"))
        assertEquals("ok", answer.status)
        return answer.slot!! to answer.items.map { it.label }.filter { it.startsWith("alpha") }
    }

    private fun entryFiles(): List<Path> =
        Files.walk(dir.resolve("cache")).use { paths -> paths.filter { it.isRegularFile() }.toList() }

    private fun recents(space: DiskCache, clock: () -> Long = { System.currentTimeMillis() }) =
        Recents(space, scope, clock)

    @Test
    fun `a choice ranks first, lasts on disk, is reported and cleared`() = runBlocking {
        val first = engine()
        val (slot, before) = complete(first)
        assertEquals("kotlin:name", slot)
        assertTrue(before.size >= 3, "$before")
        // The second label is chosen rather than the first, so its move to the top shows that the
        // choice changed the order.
        val chosen = before[1]
        first.handler.completionChosen(CompletionChosenRequest(slot, chosen))
        assertEquals(chosen, complete(first).second.first())

        // A second engine reads the history from disk, so the write must have landed before it
        // starts.
        assertEquals(1, awaitReport(first.monitor) { it.entries >= 1 }.entries)
        val second = engine()
        assertEquals(chosen, complete(second).second.first())

        @Suppress("UNCHECKED_CAST")
        val report = (second.call("caches", Json.mapper.readTree("{}")) as List<CacheReport>).single()
        assertEquals("completion-chosen", report.name)
        assertEquals(1, report.entries)
        assertEquals(1, report.scopes)
        assertEquals(entryFiles().sumOf { Files.size(it) }, report.bytes)
        // The entry is under 1024 bytes, so formatBytes prints a plain byte count that matches
        // report.bytes.
        assertTrue(report.detail.startsWith("1 entry, ${report.bytes} B"), report.detail)

        assertEquals(mapOf("cleared" to false), second.call("clearCache", Json.mapper.readTree("""{"name":"nothing"}""")))
        assertEquals(mapOf("cleared" to true), second.call("clearCache", Json.mapper.readTree("""{"name":"completion-chosen"}""")))
        // After clearing, the original order returns, both in this engine and in a fresh engine
        // that reads the emptied disk.
        assertEquals(before, complete(second).second)
        assertEquals(0, second.monitor.reports().single().entries)
        assertEquals(emptyList<Path>(), entryFiles())
        assertEquals(before, complete(engine()).second)
    }

    @Test
    fun `only a context shaped like a slot, with a sensible label, is recorded`() = runBlocking {
        val engine = engine()
        suspend fun choose(context: String, label: String) =
            engine.handler.completionChosen(CompletionChosenRequest(context, label))
        // 40 characters before ":member" is the longest context recorded; the 41-character one
        // below is not.
        val slot = "k".repeat(40) + ":member" // the longest context kept
        choose(slot, "alphaOne")
        val bytes = awaitReport(engine.monitor) { it.entries >= 1 }.bytes
        // Each of these contexts would hash to a new entry file, so the entry count staying at 1
        // shows that none was recorded.
        for (context in listOf("kotlin:names", "kotlin", ":name", "k".repeat(41) + ":name", "a/b:name", "kotlin:name\n")) {
            choose(context, "alphaTwo")
        }
        // An empty label and a 201-character one would rewrite the kotlin:name entry and add a
        // second entry file, which the final count of 1 also rules out.
        choose("kotlin:name", "")
        choose("kotlin:name", "a".repeat(201))
        // The longest label kept; the actor persists in order, so once the slot's file has grown
        // every choice above has been handled.
        choose(slot, "a".repeat(200))
        val report = awaitReport(engine.monitor) { it.bytes > bytes }
        assertTrue(report.bytes > bytes, "the 200-character label was not kept")
        assertEquals(1, report.entries)
    }

    @Test
    fun `the history keeps the 400 newest choices`() = runBlocking {
        val space = Recents.openSpace(CacheFactory(dir.resolve("cache")))
        var now = 1000L
        // now++ gives each recordUse its own increasing time: item0 to item399 get 1000 to 1399,
        // item0 again 1400, and item400 1401.
        val history = recents(space) { now++ }
        for (i in 0 until 400) history.recordUse("p", "kotlin:name", "item$i")
        history.recordUse("p", "kotlin:name", "item0")
        history.recordUse("p", "kotlin:name", "item400")
        val counts = history.lookupCounts("p", "kotlin:name")
        // item1 is now the oldest of 401, so it alone is dropped; item0 was chosen again at 1400.
        assertEquals(listOf(2, 0, 1, 1), listOf("item0", "item1", "item2", "item400").map(counts))
    }

    @Test
    fun `a first read that is cancelled caches nothing, so the stored history is kept`() = runBlocking {
        val space = Recents.openSpace(CacheFactory(dir.resolve("cache")))
        val earlier = recents(space)
        earlier.recordUse("p", "kotlin:name", "old")
        // The monitor exists only so the test can wait until the earlier history's write reaches
        // disk.
        awaitReport(CacheMonitor().also { earlier.attachMonitor(it) }) { it.entries >= 1 }

        val history = recents(space)
        // The request that asked for the counts is cancelled as the history is read from disk.
        launch { cancel(); history.lookupCounts("p", "kotlin:name") }.join()
        history.recordUse("p", "kotlin:name", "new")
        assertEquals(listOf(1, 1), listOf("old", "new").map(history.lookupCounts("p", "kotlin:name")))
    }

    @Test
    fun `an entry past the time to live is dropped on open and on read`() = runBlocking {
        val factory = CacheFactory(dir.resolve("cache"))
        val space = Recents.openSpace(factory)
        val history = recents(space)
        history.recordUse("p", "kotlin:name", "old")
        history.recordUse("p", "kotlin:member", "fresh")
        val monitor = CacheMonitor().also { history.attachMonitor(it) }
        assertEquals(2, awaitReport(monitor) { it.entries >= 2 }.entries)

        // Read through a fresh history over the open space: the aged entry is gone, the other stays.
        fun age(days: Long) = FileTime.from(Instant.now().minus(Recents.ttl).minus(Duration.ofDays(days)))
        // The two entries are told apart by the label stored in their content.
        val old = entryFiles().single { Files.readString(it).contains("old") }
        val fresh = entryFiles().single { it != old }
        Files.setLastModifiedTime(old, age(1))
        Files.setLastModifiedTime(fresh, age(-1))
        // A fresh Recents has nothing in memory, so its lookup reads the disk; reading the aged
        // file deletes it.
        assertEquals(0, recents(space).lookupCounts("p", "kotlin:name")("old"))
        assertEquals(1, recents(space).lookupCounts("p", "kotlin:member")("fresh"))
        assertEquals(listOf(fresh), entryFiles())

        // Opening the cache sweeps what the ttl has passed.
        Files.setLastModifiedTime(fresh, age(1))
        // stats does not sweep, so the entry just aged still counts until the cache is opened
        // again.
        assertEquals(1, space.stats().entries)
        assertEquals(0, Recents.openSpace(factory).stats().entries)
        assertEquals(emptyList<Path>(), entryFiles())
    }
}
