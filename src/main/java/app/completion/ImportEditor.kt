/*
 * Computes a single text insertion (offset plus text) that adds a missing import to the source in
 * theme.importAt, or null when none is needed. createProvider builds dotted, package-style
 * imports, and defaultEdit builds brace-style named imports from a relative module path. Both
 * paths build a LineIndex over the source and scan its import lines to stop when the name is
 * already imported. They then merge into an existing brace list, insert after the last import or
 * the package line, or prepend at offset 0. No state is kept between calls.
 */
package app.completion

import com.altatix.completion.language.ImportEdit

internal object ImportEditor {
    // Line-oriented view of a source text with the offsets at which each line starts.
    private class LineIndex(private val text: String) {
        /**
         * Chosen once for the whole text: a single "\r\n" anywhere makes every inserted break
         * "\r\n".
         */
        val lineBreak: String =
            if ("\r\n" in text) "\r\n" else "\n"
        /**
         * Offset 0 plus the offset after each '\n', so "a\nb" gives [0, 2]; a trailing newline
         * adds a last, empty line starting at text.length.
         */
        private val lineStarts = buildList {
            add(0)
            for (i in text.indices) if (text[i] == '\n') add(i + 1)
        }
        fun lineText(i: Int): String =
            text.substring(lineStart(i), lineEnd(i)).trimEnd('\n', '\r')
        fun lineStart(i: Int) = lineStarts[i]
        /**
         * The end includes the line's own break; the last line ends at text.length.
         */
        fun lineEnd(i: Int) = if (i + 1 < lineStarts.size) lineStarts[i + 1] else text.length
        /**
         * The predicate sees each line with leading whitespace removed; indices come back in
         * ascending order.
         */
        fun findLines(predicate: (String) -> Boolean) =
            lineStarts.indices.filter { predicate(lineText(it).trimStart()) }
        /**
         * Unlike findLines, the predicate sees the untrimmed line; with no match, i itself is
         * returned, so the span is one line.
         */
        fun indexOfLineFrom(i: Int, predicate: (String) -> Boolean) =
            (i until lineStarts.size).firstOrNull { predicate(lineText(it)) } ?: i
        // Inserts the statement as a new line after line i.
        fun insertAt(i: Int, statement: String, blankLineBefore: Boolean = false): ImportEdit {
            // A break goes first only when line i lacks a trailing '\n' (last unterminated line,
            // or empty text where lineEnd is 0); otherwise the statement carries its own trailing
            // break.
            val needBreak = lineEnd(i) <= 0 || text[lineEnd(i) - 1] != '\n'
            return ImportEdit(
                lineEnd(i),
                (if (needBreak) lineBreak else "") +
                    (if (blankLineBefore) lineBreak else "") +
                    statement + (if (needBreak) "" else lineBreak),
            )
        }
    }

    /**
     * First trimmed line starting with "package ", minus the prefix and a trailing ';'; null when
     * there is none.
     */
    private fun findPackageName(source: String) =
        source.lineSequence().map { it.trim() }.find { it.startsWith("package ") }
            ?.removePrefix("package ")?.trim()?.trimEnd(';')
    /**
     * The last segment of sourceDir is dropped as a file name, e.g. "src/a/x.ts" to "src/b/y"
     * gives common 1 and "../b/y"; with the same directory "src/a/y" gives "./y".
     */
    fun relativePath(sourceDir: String, target: String): String {
        val fromParts = sourceDir.split('/').dropLast(1)
        val toParts = target.split('/')
        val common = fromParts.zip(toParts.dropLast(1)).takeWhile { it.first == it.second }.size
        val ups = fromParts.size - common
        val up = if (ups == 0) listOf(".") else List(ups) { ".." }
        return (up + toParts.drop(common)).joinToString("/")
    }
    private fun importEdit(suffix: String, theme: LanguageTheme): ImportEdit? {
        // A missing or blank namespace, a non-blank owner, or a namespace equal to the
        // prefix or the source's own package needs no import.
        val namespace = theme.ownerName(theme.library) ?: return null
        if (namespace.isBlank()) return null
        if (theme.owner.isNotBlank()) return null
        val prefix = theme.ownerName(theme.currentFile) ?: ""
        if (namespace == prefix || namespace == findPackageName(theme.importAt)) return null
        val index = LineIndex(theme.importAt)
        val importLineNumbers = index.findLines { it.startsWith("import ") }
        // Normalises each import, e.g. "import static a.B as C;" becomes "a.B".
        val imported = importLineNumbers.map {
            index.lineText(it).removePrefix("import ").removePrefix("static ")
                .substringBefore(" as ").trim().trimEnd(';')
        }
        if ("$namespace.${theme.name}" in imported || "$namespace.*" in imported) return null
        // Any import ending in the same simple name blocks the edit, even from another namespace.
        if (imported.any { it.substringAfterLast('.') == theme.name }) return null
        val statement = "import $namespace.${theme.name}$suffix"
        val packageLine = index.findLines { it.startsWith("package ") }.firstOrNull()
        // Placement order: after the last import; else after the package line with a blank line;
        // else at the top followed by a blank line.
        return when {
            importLineNumbers.isNotEmpty() -> index.insertAt(importLineNumbers.last(), statement)
            packageLine != null -> index.insertAt(packageLine, statement, blankLineBefore = true)
            else -> ImportEdit(0, statement + index.lineBreak + index.lineBreak)
        }
    }
    /**
     * Strips a script extension and an optional ".d" before it, e.g. "lib/util.d.ts" becomes
     * "lib/util".
     */
    private val sourceFileExtension = Regex("(\\.d)?\\.(tsx?|jsx?|mts|cts|mjs|cjs)$")
    val defaultEdit = EditProvider { theme -> exportEdit(theme) }
    fun createProvider(suffix: String = "") = EditProvider { theme -> importEdit(suffix, theme) }
    /**
     * Text from the first line's start to the last line's end of the range, without the final
     * break.
     */
    private fun rangeText(theme: LanguageTheme, index: LineIndex, range: IntRange) =
        theme.importAt.substring(index.lineStart(range.first), index.lineEnd(range.last))
            .trimEnd('\n', '\r')
    private fun exportEdit(theme: LanguageTheme): ImportEdit? {
        val source = theme.importPrefix.trim()
        if (theme.owner.isNotBlank() || !source.startsWith("export ") ||
            source.startsWith("export default")) return null
        val index = LineIndex(theme.importAt)
        // Each import spans from its first line to the line holding the quoted module path.
        val importLineNumbers = index.findLines { it.startsWith("import ") }
            .map { line ->
                IntRange(line, index.indexOfLineFrom(line) { '\'' in it || '"' in it })
            }
        val name = theme.name
        // Whole-word match where letters, digits, '_' and '$' count as word characters, so "foo"
        // does not match inside "myfoo" or "foo$".
        val nameRegex = Regex("(?<![\\w$])" + Regex.escape(name) + "(?![\\w$])")
        if (importLineNumbers.any {
                // Only the part before the last " from " is searched, so a module path containing
                // the name does not count.
                nameRegex.containsMatchIn(rangeText(theme, index, it).substringBeforeLast(" from "))
            }) return null
        val rangeText = importLineNumbers.lastOrNull()?.let { rangeText(theme, index, it) }
        // Quote and semicolon style follow the last import; with no imports, single quotes and no
        // semicolon.
        val quote = if (rangeText?.let { '"' in it } == true) '"' else '\''
        val semicolon = if (rangeText?.trimEnd()?.endsWith(";") == true) ";" else ""
        val importPath = relativePath(
            theme.currentFile,
            sourceFileExtension.replace(theme.library, ""),
        )
        // An import of the same path gets the name added before its '}', e.g. "import { a } from
        // './x'" has braceBody "import { a" (length 10), and ", b" inserted there gives "import {
        // a, b }".
        val merged = importLineNumbers.find {
            rangeText(theme, index, it).trimEnd().trimEnd(';').endsWith("$quote$importPath$quote")
        }?.let { range ->
            val text = rangeText(theme, index, range)
            val closeBrace = text.indexOf('}')
            val openBrace = text.indexOf('{')
            // No '{' before '}' (or no '}' at all) leaves nothing to merge into, so a new
            // statement is added instead.
            if (openBrace !in 0..<closeBrace) null else {
                val braceBody = text.substring(0, closeBrace).trimEnd()
                ImportEdit(
                    index.lineStart(range.first) + braceBody.length,
                    if (braceBody.endsWith("{") || braceBody.endsWith(","))
                        " $name" else ", $name",
                )
            }
        }
        if (merged != null) return merged
        val statement = "import { $name } from $quote$importPath$quote$semicolon"
        return if (importLineNumbers.isNotEmpty())
            index.insertAt(importLineNumbers.last().last, statement)
        else ImportEdit(0, statement + index.lineBreak + index.lineBreak)
    }
}
