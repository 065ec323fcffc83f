package com.altatix.completion.language

/**
 * How a language writes a callable signature. [parameters] and [result] both slice the same
 * signature text, located by the callable's name.
 */
enum class SignatureStyle {
    /** `(int) -> char *` or `(int): String`: the result follows the parameter list after `:` or `->`. */
    RESULT_AFTER,
    /** The result follows the parameter list with no `:` or `->` in between. */
    RESULT_BARE,
    /** `List<T> methodName(int)` or Java `void main(String[])`: the result comes before the name. */
    RESULT_BEFORE;

    /**
     * The `( ... )` that follows [name] in [signature], parens included. Name-aware because the
     * first paren in the text need not be the parameter list.
     * Null when [name] is not followed by a parameter list.
     */
    fun parameters(signature: String, name: String): String? =
        span(signature, name)?.let { signature.substring(it.first, it.second + 1) }

    /**
     * The result declaration, normalized, or null when the signature shows none.
     */
    fun result(signature: String, name: String): String? {
        val raw: String? = when (this) {
            // The result is whatever precedes the name, minus leading type parameters,
            // annotations and modifiers.
            RESULT_BEFORE -> {
                // The name occurrence nearest the parameter list is used, so the name appearing
                // earlier inside the result type does not cut the result short. Without a
                // parameter list, the first occurrence is used.
                val before = span(signature, name)?.let { signature.lastIndexOf(name, it.first) }
                    ?: signature.indexOf(name)
                // A name at index 0 or not found leaves nothing before it, so there is no result.
                if (before <= 0) return null
                declared(signature.substring(0, before))
            }

            // The result follows the parameter list and ends where a body begins.
            else -> {
                val after = span(signature, name)?.let { signature.substring(it.second + 1) }?.trim() ?: return null
                val text = if (this == RESULT_BARE) after
                else after.takeIf { it.startsWith(":") || it.startsWith("->") }
                    ?.removePrefix(":")?.removePrefix("->")
                // Only text before the first body marker is kept. For example, `: Int = 1` leaves
                // ` Int`.
                text?.let { BODY.find(it)?.let { cut -> it.substring(0, cut.range.first) } ?: it }
            }
        }
        // A trailing separator such as a lone `:` is dropped. A result that is left blank becomes
        // null.
        return raw?.trim()?.trimEnd(':', '=', ',')?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Strips the leading `<T>` type parameters, annotations and modifiers that are not the result;
     * what remains is the declared result.
     */
    private fun declared(before: String): String {
        var rest = before.trim()
        while (rest.isNotEmpty()) {
            val word = rest.takeWhile { !it.isWhitespace() && it != '<' && it != '(' }
            rest = when {
                // A `<` with no matching `>` stops stripping and keeps the text as it is. For
                // example, `<T> List<T>` becomes `List<T>`.
                rest.startsWith("<") -> rest.substring(closing(rest, 0, '<', '>') ?: return rest)
                    .let { it.substring(it.indexOf('>') + 1).trimStart() }

                // An annotation's argument list is dropped together with the annotation, so
                // `@Named("x") String` becomes `String`.
                word.startsWith("@") -> rest.substring(word.length).trimStart().let { after ->
                    if (!after.startsWith("(")) after
                    else after.substring(closing(after, 0, '(', ')') ?: return rest).let { it.substring(it.indexOf(')') + 1).trimStart() }
                }

                // Modifiers can be stacked, so `public static final int` reduces to `int` over
                // several passes.
                word in MODIFIERS -> rest.substring(word.length).trimStart()

                else -> return rest
            }
        }
        return rest
    }

    /**
     * Split a `(…)` list at top-level commas into the trimmed ranges (end exclusive) of its
     * parameters, leaving out the enclosing brackets.
     */
    fun split(parameters: String): List<IntRange> {
        // Fewer than two characters cannot hold both brackets.
        if (parameters.length < 2) return emptyList()
        val gaps = mutableListOf<IntRange>()
        var depth = 0
        var start = 1 // first index after the opening paren
        // The last character is the closing bracket. It ends the final parameter and never changes
        // depth.
        for (i in 1 until parameters.length) {
            val char = parameters[i]
            val end = i == parameters.length - 1
            if (!end && char in OPEN) depth++
            if (!end && char in CLOSE && depth > 0 && !(char == '>' && parameters[i - 1] in "-=")) depth--
            if ((char == ',' && depth == 0) || end) {
                var s = start
                var e = i
                while (s < e && parameters[s].isWhitespace()) s++
                while (e > s && parameters[e - 1].isWhitespace()) e--
                if (e > s) gaps += s until e
                start = i + 1
            }
        }
        return gaps
    }

    /**
     * Start and end index of the `( … )` that carries the PARAMETERS: the first one that follows
     * [name] as a whole word, optionally after type arguments and spaces. A name CAN hide in
     * another name (`get` in `getString(`), so such hits are skipped.
     */
    private fun span(signature: String, name: String): Pair<Int, Int>? {
        var from = 0
        while (true) {
            val hit = signature.indexOf(name, from).takeIf { it >= 0 } ?: return null
            val bounded = hit == 0 || !(signature[hit - 1].isLetterOrDigit() || signature[hit - 1] == '_')
            var open = hit + name.length
            if (bounded && open < signature.length && signature[open] == '<') {
                // If the type arguments are unbalanced, the search continues right after the name.
                open = closing(signature, open, '<', '>')?.plus(1) ?: open
            }
            while (bounded && open < signature.length && signature[open] == ' ') open++
            if (bounded && open < signature.length && signature[open] == '(') {
                // The parens NEST, so the list ends where they are back at zero, never at the
                // first `)` seen.
                return closing(signature, open, '(', ')')?.let { open to it }
            }
            // Resuming one past the hit also finds overlapping occurrences.
            from = hit + 1
        }
    }

    /**
     * Returns the index of the closer that brings depth back to zero, or null when the brackets
     * never balance. The character at [open] must be the opener.
     */
    private fun closing(text: String, open: Int, opener: Char, closer: Char): Int? {
        var depth = 0
        for (i in open until text.length) when (text[i]) {
            opener -> depth++
            // A `>` preceded by `-` or `=` is an arrow, not a closing bracket.
            closer -> if (closer != '>' || i == 0 || text[i - 1] !in "-=")
                if (--depth == 0) return i
        }
        return null
    }

    private companion object {
        /** Brackets that open and close a nesting level. */
        const val OPEN = "([{<"
        const val CLOSE = ")]}>"
        val MODIFIERS = setOf(
            "public", "private", "protected", "internal", "static", "final", "abstract",
            "override", "virtual", "async", "synchronized", "native", "default", "inline",
            "extern", "const", "unsafe", "sealed", "new", "export", "open", "suspend",
        )
        // The part that is a BODY, not a result: a brace, an `=` that is not `=>`/`==`, a
        // `where`, a `throws`, a `;`. A modifier LEADS and is stripped; this TRAILS and is cut.
        val BODY = Regex("""\s*(\{|=(?![=>])|\bwhere\b|\bthrows\b|;)""")
    }
}
