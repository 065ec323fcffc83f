package app.completion

import com.altatix.completion.language.SignatureStyle

/**
 * Per-language settings: keywords, symbols, trigger characters, comment markers,
 * signature style, an optional importer, and identifier character classification.
 */
interface CompletionLanguage {
    val id: String
    val title: String
    /** Defaults to [id]. */
    val family: String
        get() = id

    val keywords: Set<String>
    val symbols: Set<String>
    /** Characters that should re-fetch completions while typed. */
    val triggerChars: List<String>

    /** Comment markers of the language. */
    val commentMarkers: List<String>
    val signatureStyle: SignatureStyle
    val importer: EditProvider?

    /** First character of a word: `_` or any Unicode letter. */
    fun isIdentifierStart(c: Char): Boolean = c == '_' || Character.isLetter(c)

    /** Continuation character of a word: `_` or any Unicode letter or digit. */
    fun isIdentifierPart(c: Char): Boolean = c == '_' || Character.isLetterOrDigit(c)

    /**
     * Number of UTF-16 code units ending at [i] that are a single identifier "word" char.
     *
     * Returns 2 when the two code units ending at [i] form a Unicode-letter/digit surrogate
     * pair, 1 when the unit before [i] is a single identifier-part char, 0 otherwise
     * (whitespace/punctuation/emoji/stray surrogate, or [i] outside `1..sequence.length`).
     */
    fun lengthOfWordBefore(
        sequence: CharSequence,
        i: Int,
    ): Int {
        // [i] is an exclusive end, and the unit examined is sequence[i - 1]. With i == 0 there is
        // nothing before it.
        if (i <= 0 || i > sequence.length) return 0
        val cu = sequence[i - 1]
        // A low surrogate is paired only with a high surrogate directly before it. Otherwise it is
        // judged alone by isIdentifierPart below.
        if (Character.isLowSurrogate(cu) && i >= 2 && Character.isHighSurrogate(sequence[i - 2])) {
            // Supplementary characters follow only the Unicode letter/digit rule, so an overridden
            // isIdentifierPart never applies to them.
            return if (Character.isLetterOrDigit(Character.toCodePoint(sequence[i - 2], cu))) 2 else 0
        }
        return if (isIdentifierPart(cu)) 1 else 0
    }

    /**
     * Length in UTF-16 code units of the word char starting at [i] — 2 for a
     * supplementary-plane letter/digit pair, 1 for a BMP word char, 0 otherwise.
     */
    fun wordLengthAt(
        sequence: CharSequence,
        i: Int,
    ): Int {
        val cp = codePointAt(sequence, i)
        // A surrogate pair that is not a letter or digit, such as an emoji, returns 0 without a
        // single-unit fallback.
        if (cp != null) return if (Character.isLetterOrDigit(cp)) 2 else 0
        return if (i in sequence.indices && isIdentifierPart(sequence[i])) 1 else 0
    }

    /** Like [wordLengthAt] but identifier-START rules (no leading digit). */
    fun letterLengthAt(
        sequence: CharSequence,
        i: Int,
    ): Int {
        val cp = codePointAt(sequence, i)
        if (cp != null) return if (Character.isLetter(cp)) 2 else 0
        return if (i in sequence.indices && isIdentifierStart(sequence[i])) 1 else 0
    }

    /** True iff [s] is a single identifier-shaped token. */
    fun isIdentifier(s: String): Boolean {
        // The first character uses start rules, so "" and "1abc" are rejected. Later steps advance
        // by 1 or 2 code units, and any non-word unit such as '-' returns false.
        var i = letterLengthAt(s, 0)
        if (i == 0) return false
        while (i < s.length) {
            val n = wordLengthAt(s, i)
            if (n <= 0) return false
            i += n
        }
        return true
    }

    /** Code point of the high+low UTF-16 surrogate pair starting at [i], or null if [i] isn't a pair start. */
    private fun codePointAt(
        sequence: CharSequence,
        i: Int,
    ): Int? =
        if (i in sequence.indices &&
            i < sequence.length - 1 &&
            Character.isHighSurrogate(sequence[i]) &&
            Character.isLowSurrogate(sequence[i + 1])
        ) {
            Character.toCodePoint(sequence[i], sequence[i + 1])
        } else {
            null
        }
}
