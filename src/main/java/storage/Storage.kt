/*
 * Keeps small byte entries on disk per project and context, with an age limit, and lets the user
 * see and clear registered caches. CacheFactory builds a FileCache in a versioned folder and
 * sweeps expired entries before handing it out. FileCache maps each key to a hashed file path,
 * writes through a temp file and an atomic move, and treats files older than the policy ttl as
 * absent. Every FileCache operation synchronizes on the instance. CacheMonitor keeps named report
 * and clear callbacks, and describe turns DiskStats into a one-line summary.
 */
package storage

import com.altatix.cache.CacheReport
import com.altatix.cache.DiskPolicy
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.HexFormat
import java.util.Locale

/** Counts of a disk cache: entry files, their total size, and projects holding entries. */
class DiskStats(val entries: Int, val bytes: Long, val scopes: Int)

/** A disk cache of byte entries per (project, context). */
interface DiskCache {
    fun name(): String
    fun read(project: String, context: String): ByteArray?
    fun write(project: String, context: String, bytes: ByteArray)
    fun clearAll()
    fun stats(): DiskStats
}

/** Opens disk caches under [folder]. */
class CacheFactory(private val folder: Path) {
    /** The cache [name] at [version], in folder/<name>/v<version>/; entries past the ttl are swept. */
    fun open(name: String, version: Int, policy: DiskPolicy): DiskCache {
        // Each version resolves to its own sibling folder, so entries written under another
        // version are never read by this cache.
        val cache = FileCache(name, folder.resolve(name).resolve("v$version"), policy)
        // The sweep runs only here, at open; entries that expire later are caught one at a time by
        // read.
        cache.sweep()
        return cache
    }
}

/**
 * One file per entry, named by the hash of project and context, in a folder per project hash.
 * Files whose last-modified time is older than the policy's ttl are dropped.
 */
private class FileCache(
    private val name: String,
    private val root: Path,
    private val policy: DiskPolicy,
) : DiskCache {
    init {
        Files.createDirectories(root)
    }

    override fun name(): String = name

    @Synchronized
    override fun read(project: String, context: String): ByteArray? {
        val file = entryFile(project, context)
        return try {
            // For an absent file, expired throws NoSuchFileException, which the catch turns into
            // null. A missing entry and an expired one therefore both read as null, and an expired
            // file is removed as it is read.
            if (expired(file)) {
                Files.deleteIfExists(file)
                null
            } else {
                Files.readAllBytes(file)
            }
        } catch (e: NoSuchFileException) {
            null
        }
    }

    @Synchronized
    override fun write(project: String, context: String, bytes: ByteArray) {
        val file = entryFile(project, context)
        Files.createDirectories(file.parent)
        // The temp file sits in the entry's own folder, so the move stays on one file system as
        // ATOMIC_MOVE requires, and a reader sees either the old file or the whole new one. The
        // suffix keeps the temp file out of entryFiles.
        val temp = Files.createTempFile(file.parent, "entry", TEMP_SUFFIX)
        try {
            Files.write(temp, bytes)
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file no longer exists, so this deletes it only when
            // the write or the move threw.
            Files.deleteIfExists(temp)
        }
    }

    @Synchronized
    override fun clearAll() {
        // The root itself is kept, so later writes still have their folder.
        Files.walk(root).use { paths ->
            // Deepest first, so each folder is empty when it is deleted.
            paths.filter { it != root }.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
    }

    @Synchronized
    override fun stats(): DiskStats {
        var entries = 0
        var bytes = 0L
        var scopes = 0
        for (scope in scopeFolders()) {
            val files = entryFiles(scope)
            // Project folders left with no entry files, for example after a sweep, do not count as
            // scopes.
            if (files.isEmpty()) continue
            scopes++
            entries += files.size
            bytes += files.sumOf { Files.size(it) }
        }
        return DiskStats(entries, bytes, scopes)
    }

    /** Delete every entry past the ttl. */
    @Synchronized
    fun sweep() {
        for (scope in scopeFolders()) {
            entryFiles(scope).filter { expired(it) }.forEach { Files.deleteIfExists(it) }
        }
    }

    /**
     * The folder hashes the project alone, so all contexts of a project share one folder. The file
     * name hashes project and context joined by a NUL character, so pairs such as ("ab", "c") and
     * ("a", "bc") get different names.
     */
    private fun entryFile(project: String, context: String): Path =
        root.resolve(hash(project)).resolve(hash(project + "\u0000" + context))

    /**
     * The comparison is strict: a file modified exactly ttl ago is still live, and one modified
     * any time earlier is expired.
     */
    private fun expired(file: Path): Boolean =
        Files.getLastModifiedTime(file).toInstant().isBefore(Instant.now().minus(policy.ttl))

    private fun scopeFolders(): List<Path> = children(root).filter { Files.isDirectory(it) }

    /**
     * Temp files of a write in progress are skipped, so stats and sweep never count or delete
     * them.
     */
    private fun entryFiles(scope: Path): List<Path> =
        children(scope).filter { Files.isRegularFile(it) && !it.fileName.toString().endsWith(TEMP_SUFFIX) }

    private fun children(folder: Path): List<Path> = Files.list(folder).use { it.toList() }

    private fun hash(text: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)))

    companion object {
        private const val TEMP_SUFFIX = ".tmp"
    }
}

/** The caches shown to the user by name, each with a report and a clear action. */
class CacheMonitor {
    private class Registration(val report: () -> CacheReport, val clear: () -> Unit)

    private val caches = LinkedHashMap<String, Registration>()

    /** Keep [report] and [clear] under [name], replacing an earlier registration of that name. */
    fun register(name: String, report: () -> CacheReport, clear: () -> Unit) {
        synchronized(caches) { caches[name] = Registration(report, clear) }
    }

    /** The report of every registered cache. */
    fun reports(): List<CacheReport> = synchronized(caches) { caches.values.toList() }.map { it.report() }

    /** Clear the cache [name]; false if no cache has that name. */
    fun clear(name: String): Boolean {
        // The clear callback also runs outside the lock.
        val registration = synchronized(caches) { caches[name] } ?: return false
        registration.clear()
        return true
    }

    companion object {
        /** A short line such as "3 entries, 1.2 KB in 1 project(s)". */
        fun describe(stats: DiskStats): String {
            val entries = if (stats.entries == 1) "1 entry" else "${stats.entries} entries"
            return "$entries, ${formatBytes(stats.bytes)} in ${stats.scopes} project(s)"
        }

        private fun formatBytes(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            val units = listOf("KB", "MB", "GB", "TB")
            var value = bytes / 1024.0
            var unit = 0
            // 1536 bytes gives 1.5 KB; 1048576 gives 1024.0 after the first division and 1.0 MB
            // after the loop. Values of a TB and up stay in TB.
            while (value >= 1024 && unit < units.lastIndex) {
                value /= 1024
                unit++
            }
            return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
        }
    }
}
