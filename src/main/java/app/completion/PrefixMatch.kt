/*
 * Locates the call whose argument list contains the caret. find scans backwards, tracking bracket
 * depth and top-level commas, skipping same-line string literals, and gives up at an unmatched '['
 * or '{' or a top-level ';'. On an unmatched '(' it hands off to buildMatch, which reads the
 * callee name before it, skipping spaces and one balanced generic argument list. The language
 * decides word lengths, what counts as an identifier and which names are excluded.
 */
package app.completion

import kotlin.math.max

internal class PrefixMatch(
    val name: String,
    val nameStart: Int,
    private val openParen: Int,
    val argumentIndex: Int,
) {
    companion object {
        /**
         * Walks back at most 4,000 characters to the unclosed '(' before the caret; argumentIndex counts the
         * top-level commas, so "f(a, b" gives 1.
         */
        fun find(source: String, caret: Int, language: CompletionLanguage): PrefixMatch? {
            // Counts closing brackets seen on the way back that are not yet matched by an opener.
            var depth = 0
            var commas = 0
            var i = caret - 1
            val minimum = max(0, caret - 4_000)
            while (i >= minimum) {
                val ch = source[i]
                when {
                    // A quote with no unescaped partner on the same line inside the window is
                    // treated as an ordinary character.
                    ch == '"' || ch == '\'' || ch == '`' -> {
                        // Skip back over a string literal on the same line.
                        var searching = i - 1
                        while (searching >= minimum &&
                            (source[searching] != ch || (searching != 0 && source[searching - 1] == '\\')) &&
                            source[searching] != '\n') searching--
                        if (searching >= minimum && source[searching] == ch) i = searching
                    }
                    ch == ')' || ch == ']' || ch == '}' -> depth++
                    ch == '[' || ch == '{' -> if (depth <= 0) return null else depth--
                    ch == '(' -> if (depth <= 0) return buildMatch(source, i, commas, language)
                        else depth--
                    ch == ',' && depth == 0 -> commas++
                    ch == ';' && depth == 0 -> return null
                }
                i--
            }
            // Reached the window start without finding an unmatched '('.
            return null
        }

        private fun buildMatch(
            source: String,
            openParen: Int,
            commas: Int,
            language: CompletionLanguage,
        ): PrefixMatch? {
            var identEnd = openParen
            while (identEnd > 0 && source[identEnd - 1] == ' ') identEnd--
            if (identEnd > 0 && source[identEnd - 1] == '>') {
                var generics = 0
                var searching = identEnd - 1
                while (searching >= 0) {
                    when (source[searching]) {
                        '>' -> generics++
                        '<' -> {
                            generics--
                            if (generics == 0) break
                        }
                    }
                    searching--
                }
                if (searching > 0) identEnd = searching
            }
            var identStart = identEnd
            // Steps back word by word as the language measures them, so a name made of several
            // words is taken whole; stops at a length of 0 or less.
            while (true) {
                val length = language.lengthOfWordBefore(source, identStart)
                if (length <= 0) break
                identStart -= length
            }
            val txt = source.substring(identStart, identEnd)
            // Text that is not an identifier, or is listed in language.symbols, yields no match.
            return if (language.isIdentifier(txt) && txt !in language.symbols)
                PrefixMatch(name = txt, nameStart = identStart, openParen = openParen, argumentIndex = commas)
            else null
        }
    }
}
