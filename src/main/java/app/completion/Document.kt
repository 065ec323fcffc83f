package app.completion

import com.altatix.client.request.BufferChange
import org.eclipse.lsp4j.Position

/**
 * Immutable snapshot of a buffer, addressed by LSP `{line, character}`
 * positions with UTF-16 code-unit columns. This is a line-start index over
 * a char sequence.
 */
class Document(val owner: String, val version: Int, val text: String) {

    /**
     * PUBLICATION may compute the array more than once under contention. The computation is pure,
     * so any published copy is equal.
     */
    private val lineStarts: IntArray by lazy(LazyThreadSafetyMode.PUBLICATION) { computeLineStarts(text) }

    fun offsetAt(position: Position): Int? {
        if (position.line !in lineStarts.indices || position.character < 0) return null
        val lineStart = lineStarts[position.line]
        // A line's end is the next line's start, so a column may reach past the break. For
        // "ab\ncd", (0,3) and (1,0) both give offset 3.
        val lineEnd = if (position.line + 1 < lineStarts.size) {
            lineStarts[position.line + 1]
        } else {
            text.length
        }
        val offset = lineStart + position.character
        return if (offset <= lineEnd) offset else null
    }

    fun positionAt(offset: Int): Position {
        require(offset in 0..text.length) { "Offset $offset is outside the buffer" }
        val index = lineStarts.binarySearch(offset)
        val line = if (index >= 0) index else -index - 2
        return Position(line, offset - lineStarts[line])
    }

    /**
     * Applies [changes] (offsets relative to this snapshot) and gives the
     * result [version]. Returns null on malformed or overlapping ranges.
     */
    fun applyChanges(version: Int, changes: List<BufferChange>): Document? {
        // No changes still yields a new snapshot carrying the new version.
        if (changes.isEmpty()) return Document(owner, version, text)
        val sorted = changes.sortedBy { it.from }
        val builder = StringBuilder(text.length + sorted.sumOf { it.insert.length })
        var cursor = 0
        for (change in sorted) {
            // Because ranges are sorted by start, from < cursor means an overlap or a negative
            // start. Adjacent ranges pass.
            if (change.from < cursor || change.to < change.from || change.to > text.length) {
                return null
            }
            builder.append(text, cursor, change.from).append(change.insert)
            cursor = change.to
        }
        builder.append(text, cursor, text.length)
        return Document(owner, version, builder.toString())
    }

    /** Offsets at which each line starts; `\r\n`, `\r` and `\n` all end a line. */
    private fun computeLineStarts(text: String): IntArray {
        val starts = ArrayList<Int>()
        starts += 0
        var i = 0
        while (i < text.length) {
            when (text[i]) {
                '\r' -> {
                    // "\r\n" counts as one break; skipping the '\n' starts the line after it.
                    if (i + 1 < text.length && text[i + 1] == '\n') {
                        i++
                    }
                    starts += i + 1
                }
                '\n' -> starts += i + 1
            }
            i++
        }
        return starts.toIntArray()
    }
}
