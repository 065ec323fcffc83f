/*
 * Indexes the open folder's symbols by running universal-ctags and answers name, member and
 * exact-name lookups from the result. Every lookup goes through current, which walks the folder
 * for a stamp of file count and newest modification time and runs ctags again only when the folder
 * or stamp changed. runCtags parses ctags' JSON lines, reads each tagged file once and maps every
 * tag through toSymbol, which drops plain-text files and unknown kinds and refines kinds by scope.
 * readSpan and ownerName read files directly, without the index.
 */
package app.completion

import com.altatix.client.Json
import com.altatix.client.response.SymbolResponse
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import tools.jackson.databind.JsonNode

/** The open folder's symbols, as universal-ctags reads them. Paths are relative to the folder. */
class SymbolIndex(
    private val workspace: Workspace,
    private val ctags: String = "ctags",
) {
    /**
     * The folder and stamp that symbols was built from; read and written only inside the
     * synchronized current.
     */
    private var indexedFolder: Path? = null
    private var indexedStamp: Pair<Int, FileTime>? = null
    private var symbols: List<SymbolResponse> = listOf()

    /** Symbols whose name holds [name] as a case-insensitive subsequence, prefix matches first. */
    fun search(name: String, file: String, limit: Int): List<SymbolResponse> {
        // sortedBy puts false first, so prefix matches lead, and the stable sort keeps ctags order
        // within each group: "gv" matches "getValue" but ranks after "gvTable".
        val query = name.lowercase()
        return current()
            .filter { isSubsequence(query, it.name.lowercase()) }
            .sortedBy { !it.name.startsWith(name, ignoreCase = true) }
            .take(limit)
    }

    /** Symbols declared directly in the type or namespace named [owner]. */
    fun membersOf(owner: String, file: String, limit: Int): List<SymbolResponse> =
        current().filter { it.owner == owner }.take(limit)

    /** Symbols named exactly [name]. */
    fun find(name: String, file: String): List<SymbolResponse> =
        current().filter { it.name == name }

    /** Lines [fromLine] to [toLine] (from 1, inclusive) of [path], or null if it cannot be read. */
    fun readSpan(path: String, fromLine: Int, toLine: Int): String? {
        val folder = workspace.openFolder() ?: return null
        val lines = readLines(folder.resolve(path)) ?: return null
        // Example: fromLine 3, toLine 5 drops two lines and takes three; a span past the end gives
        // fewer lines, and toLine below fromLine - 1 makes take throw.
        return lines.drop(fromLine - 1).take(toLine - fromLine + 1).joinToString("\n")
    }

    /** The package or namespace that [file] declares. */
    fun ownerName(file: String): String? {
        val folder = workspace.openFolder() ?: return null
        val lines = readLines(folder.resolve(file)) ?: return null
        // Only one alternative of the pattern captures, so the first non-empty group is taken:
        // "package a.b" gives "a.b" and "namespace A\B;" gives "A\B"; the first matching line
        // wins.
        return lines.firstNotNullOfOrNull { line ->
            packageLine.find(line)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
        }
    }

    /** The symbols of the open folder, re-indexed first when its files changed since the last run. */
    @Synchronized
    private fun current(): List<SymbolResponse> {
        val folder = workspace.openFolder() ?: return listOf()
        val stamp = stampOf(folder)
        // Re-indexes on a new folder or any stamp change, so even an unchanged folder is walked on
        // every lookup.
        if (folder != indexedFolder || stamp != indexedStamp) {
            symbols = runCtags(folder)
            indexedFolder = folder
            indexedStamp = stamp
        }
        return symbols
    }

    /** File count and newest modification time of the indexed files and folders. */
    private fun stampOf(folder: Path): Pair<Int, FileTime> {
        var count = 0
        var newest = FileTime.fromMillis(0)
        Files.walkFileTree(folder, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Skips the same hidden and build folders that ctags excludes, but never the root;
                // folder times count, so a deleted file changes the stamp too.
                if (dir != folder && isSkipped(dir.fileName.toString())) return FileVisitResult.SKIP_SUBTREE
                newest = maxOf(newest, attrs.lastModifiedTime())
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                count++
                newest = maxOf(newest, attrs.lastModifiedTime())
                return FileVisitResult.CONTINUE
            }

            // An unreadable file is left out of the count instead of ending the walk.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        return count to newest
    }

    private fun runCtags(folder: Path): List<SymbolResponse> {
        // Run from the folder on "." so paths come out relative; the pattern skips hidden names but not ".".
        val command = listOf(ctags, "-R", "--output-format=json", "--fields=+nzsp", "--exclude=.[!.]*") +
            skippedFolders.map { "--exclude=$it" } + listOf("-f", "-", ".")
        val process = ProcessBuilder(command)
            .directory(folder.toFile())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Standard output is read to the end before waitFor, so ctags cannot block on a full pipe;
        // lines other than tags are dropped.
        val tags = process.inputStream.bufferedReader().useLines { lines ->
            lines.map { Json.mapper.readTree(it) }.filter { it.text("_type") == "tag" }.toList()
        }
        process.waitFor()
        // Each file is read once, for the declaration lines of its tags.
        return tags.groupBy { it.text("path") }.flatMap { (path, fileTags) ->
            val file = Path.of(path).normalize().joinToString("/")
            // An unreadable file keeps its tags, with empty signatures.
            val lines = readLines(folder.resolve(file)).orEmpty()
            fileTags.mapNotNull { toSymbol(it, file, lines) }
        }
    }

    private fun toSymbol(tag: JsonNode, file: String, lines: List<String>): SymbolResponse? {
        val language = LanguageRegistry.findLanguage(file).id
        if (language == "plaintext") return null
        val name = tag.text("name")
        val scopeKind = tag.text("scopeKind")
        // A package scope is the file's own package, so the symbol is top level.
        val owner = if (scopeKind == "package") "" else lastSegment(tag.text("scope"))
        // A language-specific kind wins over the shared table; a kind in neither drops the tag.
        val base = kindOverrides[language to tag.text("kind")]
            ?: kinds[tag.text("kind")]
            ?: return null
        val inType = owner.isNotEmpty() && scopeKind !in plainScopes
        // Example for Kotlin, scope "Foo" of kind class: function "bar" becomes a method, "Foo" a
        // constructor, a constant a property; under scope kind function, "bar" stays a function.
        val kind = when {
            base == "function" || base == "method" -> when {
                !inType -> "function"
                name == owner || name == "constructor" -> "constructor"
                else -> "method"
            }
            language == "kotlin" && inType && (base == "constant" || base == "variable") -> "property"
            else -> base
        }
        val line = tag.path("line").asInt()
        return SymbolResponse(
            name = name,
            kind = kind,
            owner = owner,
            signature = lines.getOrNull(line - 1)?.trim().orEmpty(),
            file = file,
            startLine = line,
            language = language,
            callable = kind == "function" || kind == "method" || kind == "constructor",
        )
    }

    /** The last part of a scope such as "a.b.C", "ns::C" or "A\\B"; a Kotlin companion counts as its class. */
    private fun lastSegment(scope: String): String {
        // Examples: "a.b.Foo.Companion" gives "Foo", "ns::C" gives "C", and an empty scope gives
        // "".
        val parts = scope.split(".", "::", "\\")
        return if (parts.size > 1 && parts.last() == "Companion") parts[parts.size - 2] else parts.last()
    }

    /** The text of [field], or "" when the tag has none. */
    private fun JsonNode.text(field: String): String = path(field).asString("")

    private fun isSkipped(name: String): Boolean = name.startsWith(".") || name in skippedFolders

    private fun readLines(path: Path): List<String>? =
        try {
            String(Files.readAllBytes(path), Charsets.UTF_8).lines()
        } catch (e: IOException) {
            null
        }

    /**
     * Greedy match in order: "cfg" in "config" finds c, f, g and holds; an empty query matches
     * every name.
     */
    private fun isSubsequence(query: String, text: String): Boolean {
        var i = 0
        for (c in text) if (i < query.length && c == query[i]) i++
        return i == query.length
    }

    companion object {
        /**
         * Also passed to ctags as excludes, so the stamp walk and the index cover the same files.
         */
        private val skippedFolders = listOf("node_modules", "target", "build", "out", "dist")

        /** `package a.b` (Kotlin, Java, Go) or a file-wide `namespace A.B;` (C#, PHP). */
        private val packageLine = Regex("""^\s*(?:package\s+([\w.]+)|namespace\s+([\w.\\]+)\s*;)""")

        /** Scope kinds whose members are plain functions and variables rather than methods and fields. */
        private val plainScopes = setOf("namespace", "module", "package", "function", "method", "member")

        /** ctags kind names, across languages, to the kind names callers use. */
        private val kinds = mapOf(
            "function" to "function", "func" to "function", "generator" to "function",
            "method" to "method", "singletonMethod" to "method", "methodSpec" to "method",
            "getter" to "method", "setter" to "method",
            "class" to "class", "interface" to "interface", "protocol" to "interface", "annotation" to "interface",
            "enum" to "enum", "struct" to "struct", "union" to "struct", "object" to "object",
            "module" to "module", "namespace" to "module",
            "typealias" to "type", "typedef" to "type", "talias" to "type", "type" to "type", "alias" to "type",
            "trait" to "trait",
            "property" to "property", "accessor" to "property", "event" to "property",
            "variable" to "variable", "var" to "variable",
            "field" to "field", "member" to "field", "anonMember" to "field",
            "constant" to "constant", "const" to "constant", "enumConstant" to "constant",
            "enumerator" to "constant", "define" to "constant", "macro" to "constant",
        )

        /** Kinds that mean something else in one language. */
        private val kindOverrides = mapOf(
            ("python" to "member") to "method",
            ("rust" to "interface") to "trait",
        )
    }
}
