/*
 * Builds a CompletionLanguage whose settings are fixed at construction. The inherited word-length
 * and isIdentifier helpers call the two character checks below, so identifierChars widens what
 * they accept.
 */
package app.completion

import com.altatix.completion.language.SignatureStyle

/**
 * Implementation of [CompletionLanguage] for the common case where every per-language
 * knob is a constant.
 */
open class DefaultCompletionLanguage(
    name: String,
    displayName: String,
    val extensions: Set<String>,
    override val keywords: Set<String>,
    override val symbols: Set<String> = keywords,
    memberOperators: List<String> = listOf("."),
    override val signatureStyle: SignatureStyle = SignatureStyle.RESULT_AFTER,
    edit: EditProvider? = null,
    lineCommentMarkers: List<String> = listOf("//"),
    private val identifierChars: String = "",
    override val family: String = name,
) : CompletionLanguage {
    /**
     * Unless family is passed, it defaults to name, so id and family match.
     */
    override val id = name
    override val title = displayName
    /**
     * With the default ["."], typing a dot re-fetches completions.
     */
    override val triggerChars = memberOperators
    override val importer = edit
    override val commentMarkers = lineCommentMarkers

    // Add [identifierChars] to the base alphabet.
    override fun isIdentifierStart(c: Char): Boolean = c == '_' || Character.isLetter(c) || identifierChars.contains(c)

    /**
     * identifierChars applies only to single code units; surrogate pairs bypass it. With
     * identifierChars "-", isIdentifier("a-b") returns true: 'a' starts, '-' and 'b' each add 1.
     */
    override fun isIdentifierPart(c: Char): Boolean = c == '_' || Character.isLetterOrDigit(c) || identifierChars.contains(c)
}
