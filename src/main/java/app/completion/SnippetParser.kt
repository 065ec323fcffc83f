/*
 * Expands snippet text into its plain output plus tab slots. ParserState walks the input once with
 * a shared position cursor, which every read and skip helper advances. Literal text goes to
 * output, and each numbered tabstop is recorded as a range of output offsets. build then drops
 * duplicate and overlapping tabstops and orders the rest by number, with 0 last. When tabstops
 * exist but none is numbered 0, it adds an empty slot at the end of the output. Variables
 * contribute only their default text.
 */
package app.completion

import com.altatix.completion.snippet.Slot
import com.altatix.completion.snippet.Snippet

object SnippetParser {
    fun parse(text: String): Snippet = ParserState(text).build()

    private class ParserState(private val input: String) {
        private val output = StringBuilder()
        private val tabstops = mutableListOf<Tabstop>()
        private var position = 0

        fun build(): Snippet {
            parseUntil(terminator = null)
            val merged = mutableListOf<Tabstop>()
            // distinctBy keeps the first tabstop recorded for each number. A tabstop is recorded
            // when it closes, so an enclosing placeholder comes after those nested inside it.
            // Walking in reverse therefore keeps the outer tabstop and drops any that strictly
            // overlap it.
            tabstops.distinctBy { it.index }.asReversed().forEach { t ->
                if (merged.none { it.start < t.end && t.start < it.end }) merged.add(t)
            }
            // Tabstop 0 sorts last
            val ordered = merged.sortedWith(Comparator { a, b ->
                compareValues(a.index.takeIf { it != 0 } ?: Int.MAX_VALUE, b.index.takeIf { it != 0 } ?: Int.MAX_VALUE)
            })
            val slots = ordered.map { t -> Slot(t.start, t.end) }
            // Input with no tabstops gets no slots at all.
            val final = if (merged.isNotEmpty() && merged.none { it.index == 0 }) {
                slots + Slot(output.length, output.length)
            } else slots
            return Snippet(output.toString(), final)
        }

        private fun parseUntil(terminator: Char?) {
            while (position < input.length) {
                val c = input[position]
                // Escapes are handled before the terminator test, so an escaped closing brace
                // inside a placeholder stays literal instead of ending it.
                if (c == '\\' && position + 1 < input.length && "\$}\\".contains(input[position + 1])) {
                    output.append(input[position + 1])
                    position += 2
                    continue
                }
                // The terminator is left unconsumed for the caller's skipBraces.
                if (terminator != null && c == terminator) return
                if (c == '$') {
                    parseDollar()
                } else {
                    output.append(c)
                    position++
                }
            }
        }

        // On entry position is at the dollar sign. A number records an empty tabstop at the
        // current output offset, and a name is consumed without output. A brace goes to
        // parseBrace, and any other dollar sign is copied literally.
        private fun parseDollar() {
            val next = input.getOrNull(position + 1)
            when {
                next != null && isDigitChar(next) -> {
                    position++
                    val number = readNumber()
                    tabstops.add(Tabstop(number, output.length, output.length))
                }
                next != null && isNameStart(next) -> {
                    position++
                    readName()
                }
                next == '{' -> parseBrace()
                else -> {
                    output.append('$')
                    position++
                }
            }
        }

        private fun parseBrace() {
            val start = position
            // This skips the dollar sign and opening brace; start is kept in case the brace holds
            // neither a tabstop nor a variable.
            position += 2
            val next = input.getOrNull(position)
            when {
                next != null && isDigitChar(next) -> {
                    val number = readNumber()
                    val placeholderStart = output.length
                    when (input.getOrNull(position)) {
                        ':' -> {
                            position++
                            parseUntil('}')
                        }
                        '|' -> {
                            position++
                            output.append(readChoices())
                        }
                    }
                    // This consumes everything up to and including the closing brace, including
                    // text left after a choice list.
                    skipBraces()
                    // The tabstop spans the placeholder or chosen text, so "a${1:bc}d" gives a
                    // tabstop from 1 to 3 in "abcd".
                    tabstops.add(Tabstop(number, placeholderStart, output.length))
                }
                next != null && isNameStart(next) -> {
                    readName()
                    if (input.getOrNull(position) == ':') {
                        position++
                        parseUntil('}')
                    }
                    skipBraces()
                }
                else -> {
                    // The brace holds neither a number nor a name, so the two characters are
                    // copied and parsing resumes right after them.
                    output.append("\${")
                    position = start + 2
                }
            }
        }

        // Returns only the first choice of a choice list
        private fun readChoices(): String {
            val sb = StringBuilder()
            var first = true
            // Escaped comma, bar and backslash are unescaped, so "${1|a\,b,c|}" yields "a,b". The
            // closing bar is consumed after the loop.
            while (position < input.length && input[position] != '|') {
                val c = input[position]
                if (c == '\\' && position + 1 < input.length && ",|\\".contains(input[position + 1])) {
                    if (first) sb.append(input[position + 1])
                    position += 2
                } else {
                    if (c == ',') first = false else if (first) sb.append(c)
                    position++
                }
            }
            position++
            return sb.toString()
        }

        private fun skipBraces() {
            while (position < input.length && input[position] != '}') {
                // Backslash pairs are skipped whole, so an escaped brace does not end the skip.
                position += if (input[position] == '\\') 2 else 1
            }
            position++
        }

        // A digit run too large for Int falls back to number 0, which then sorts as the final
        // tabstop.
        private fun readNumber(): Int {
            val s = position
            while (position < input.length && isDigitChar(input[position])) position++
            return input.substring(s, position).toIntOrNull() ?: 0
        }

        private fun readName() {
            while (position < input.length && (isNameStart(input[position]) || isDigitChar(input[position]))) position++
        }

        private fun isNameStart(c: Char) = c == '_' || c in 'a'..'z' || c in 'A'..'Z'
        private fun isDigitChar(c: Char) = c in '0'..'9'
    }

    /**
     * start and end are offsets into the expanded output, with end exclusive.
     */
    private class Tabstop(val index: Int, val start: Int, val end: Int)
}
