/*
 * Grades how well a query matches a completion candidate and reports the matched character spans.
 * match tries tiers in order. First comes a same-index prefix (EXACT or PREFIX), then a match made
 * only of word starts (HUMPS or WORD), each tried with strict case rules and then relaxed ones.
 * Last comes a greedy in-order subsequence (SCATTERED), and null is returned when even that fails.
 * charsMatch and isWordStart decide character equality and word boundaries for every tier, and
 * buildResult turns the chosen positions into span pairs.
 */
package app.completion

import com.altatix.completion.match.MatchCase
import com.altatix.completion.match.MatchTier

object FuzzyMatcher {
    fun match(query: String, candidate: String, matchCase: MatchCase): TierMatch? {
        // An empty query matches anything as an exact PREFIX with no spans.
        if (query.isEmpty()) return TierMatch(MatchTier.PREFIX, true, IntArray(0))
        // Only the first 256 characters of the candidate are considered
        val cand = if (candidate.length > 256) candidate.substring(0, 256) else candidate
        // This check runs after truncation, so a query longer than 256 characters never matches.
        if (query.length > cand.length) return null
        val positions = IntArray(query.length)
        // First pass rejects case changes after the first character, second pass allows them
        for (strict in listOf(true, false)) {
            // In strict mode an uppercase query character may match only an identical character,
            // except at index 0; charsMatch still applies the MatchCase rule first.
            val caseOk = { i: Int ->
                charsMatch(i, query[i], cand[i], matchCase) &&
                    (!strict || i == 0 || !isCaseChange(query[i], cand[i]))
            }
            if ((0 until query.length).all(caseOk)) {
                for (i in query.indices) positions[i] = i
                return buildResult(
                    if (query.length == cand.length) MatchTier.EXACT else MatchTier.PREFIX,
                    query,
                    cand,
                    positions,
                )
            }
            // There is one memo cell per pair of query index and candidate index, with candidate
            // indices running from 0 to length.
            val failed = BooleanArray(query.length * (cand.length + 1))
            if (matchFrom(0, 0, query, cand, matchCase, strict, positions, failed)) {
                // With case-insensitive matching, "fb" in "fooBar" lands on 0 and 3 and is HUMPS,
                // while "b" lands on 3 only and is WORD.
                val tokenStart = positions[0] == 0
                return buildResult(if (tokenStart) MatchTier.HUMPS else MatchTier.WORD, query, cand, positions)
            }
        }
        // Each query character takes the first matching candidate character after the previous
        // one, so "fb" in "xfoob" yields positions 1 and 4; the strict case rule no longer applies
        // here.
        var cursor = 0
        for (i in query.indices) {
            while (cursor < cand.length && !charsMatch(i, query[i], cand[cursor], matchCase)) cursor++
            if (cursor == cand.length) return null
            positions[i] = cursor
            cursor++
        }
        return buildResult(MatchTier.SCATTERED, query, cand, positions)
    }

    // Matches the rest of the query against word starts of the candidate; failed states are memoized
    private fun matchFrom(
        queryStart: Int,
        candStart: Int,
        query: String,
        candidate: String,
        matchCase: MatchCase,
        strict: Boolean,
        matched: IntArray,
        failed: BooleanArray,
    ): Boolean {
        // Recursion continues only while query characters remain, so queryStart stays below
        // query.length and the index fits inside failed.
        val memo = queryStart * (candidate.length + 1) + candStart
        if (failed[memo]) return false
        for (c in candStart until candidate.length) {
            if (!isWordStart(candidate, c)) continue
            if (!charsMatch(queryStart, query[queryStart], candidate[c], matchCase)) continue
            var run = 1
            while (queryStart + run < query.length && c + run < candidate.length &&
                charsMatch(queryStart + run, query[queryStart + run], candidate[c + run], matchCase) &&
                (!strict || !isCaseChange(query[queryStart + run], candidate[c + run]))
            ) run++
            for (m in run downTo 1) {
                // The longest run is tried first, and shorter runs let the rest of the query move
                // on to a later word start. Positions are written as the recursion unwinds.
                if (queryStart + m == query.length || matchFrom(queryStart + m, c + m, query, candidate, matchCase, strict, matched, failed)) {
                    for (i in 0 until m) matched[queryStart + i] = c + i
                    return true
                }
            }
        }
        // Every word start from candStart failed, so this state is remembered as a dead end.
        failed[memo] = true
        return false
    }

    // Collapses matched positions into [start, end) span pairs
    private fun buildResult(tier: MatchTier, query: String, candidate: String, positions: IntArray): TierMatch {
        val spans = mutableListOf<Int>()
        var exact = true
        positions.forEachIndexed { i, pos ->
            if (query[i] != candidate[pos]) exact = false
            // Adjacent positions extend the current span, so positions 0, 1, 4 give spans 0, 2, 4,
            // 5.
            if (spans.isNotEmpty() && spans.last() == pos) {
                spans[spans.size - 1] = pos + 1
            } else {
                spans.add(pos)
                spans.add(pos + 1)
            }
        }
        return TierMatch(tier, exact, spans.toIntArray())
    }

    /**
     * ALL demands identical characters and FIRST demands this only at query index 0; any other
     * MatchCase compares lowercased characters.
     */
    private fun charsMatch(index: Int, a: Char, b: Char, matchCase: MatchCase): Boolean = when {
        a == b -> true
        matchCase == MatchCase.ALL -> false
        matchCase == MatchCase.FIRST && index == 0 -> false
        else -> a.lowercaseChar() == b.lowercaseChar()
    }

    /**
     * A word starts at index 0, at a word character after a non-word one, at a digit after a
     * non-digit, at an uppercase letter after a non-uppercase one, or at the last capital of a run
     * when a lowercase letter follows, such as P in XMLParser.
     */
    fun isWordStart(text: String, index: Int): Boolean {
        if (index == 0) return true
        val c = text[index]
        val prev = text[index - 1]
        if (!isWordChar(c)) return false
        if (!isWordChar(prev)) return true
        if (isDigit(c)) return !isDigit(prev)
        if (!isUpper(c)) return false
        if (!isUpper(prev)) return true
        return index + 1 < text.length && isLower(text[index + 1])
    }

    private fun isCaseChange(a: Char, b: Char): Boolean = isUpper(a) && a != b

    private fun isDigit(c: Char) = c in '0'..'9'
    /**
     * A character without case counts as neither upper nor lower.
     */
    private fun isUpper(c: Char) = c != c.lowercaseChar()
    private fun isLower(c: Char) = c != c.uppercaseChar()
    private fun isWordChar(c: Char) = isDigit(c) || isUpper(c) || isLower(c) || c.code > 127
}
