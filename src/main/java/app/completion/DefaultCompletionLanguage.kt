package app.completion

import com.altatix.completion.language.SignatureStyle

/**
 * Implementation of [CompletionLanguage] for the common case where every per-language
 * knob is a constant.
 */
open class DefaultCompletionLanguage(
    override val id: String,
    override val title: String,
    override val keywords: Set<String>,
    override val symbols: Set<String>,
    override val triggerChars: List<String> = listOf("."),
    override val signatureStyle: SignatureStyle = SignatureStyle.RESULT_AFTER,
    override val extraRules: EditProvider? = null,
    override val commentMarkers: List<String> = listOf("//"),
    private val identifierChars: String = "",
    override val snippetId: String = id,
) : CompletionLanguage {
    // Add [identifierChars] to the base alphabet.
    override fun isIdentifierStart(c: Char): Boolean = c == '_' || Character.isLetter(c) || identifierChars.contains(c)

    /**
     * Extra chars allowed at the start are allowed inside too. With identifierChars "$",
     * isIdentifier accepts "$x$". The extras apply only to single BMP chars, never to surrogate
     * pairs.
     */
    override fun isIdentifierPart(c: Char): Boolean = c == '_' || Character.isLetterOrDigit(c) || identifierChars.contains(c)
}
