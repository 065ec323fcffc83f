package app.completion

/**
 * The identifier before the caret as it is about to be completed, plus the
 * trigger and qualifier in front of it and whether it is being called.
 *
 * The scan walks back over words, skips forward past any that do not start
 * with a letter, then looks for a trigger right before the name and the
 * qualifier before that trigger. The call check walks forward over the rest
 * of the word after the caret and looks for a `(`.
 */
class CallHint(
    val start: Int,
    val end: Int,
    val name: String,
    private val trigger: String?,
    val qualifier: String?,
    val isCall: Boolean
) {

    val hasReceiver: Boolean get() = trigger != null

    companion object {
        fun parse(text: String, caret: Int, language: CompletionLanguage): CallHint {
            var start = caret
            while (true) {
                val wordLength = language.lengthOfWordBefore(text, start)
                if (wordLength <= 0) break
                start -= wordLength
            }
            // coerceAtLeast(1) guarantees progress when no word is measured at start.
            while (start < caret && language.letterLengthAt(text, start) == 0) {
                start += language.wordLengthAt(text, start).coerceAtLeast(1)
            }

            var found: String? = null
            var qualifierStart = start
            // The first trigger in triggerChars order that ends exactly at start wins.
            for (trigger in language.triggerChars) {
                if (text.regionMatches(start - trigger.length, trigger, 0, trigger.length) &&
                    start >= trigger.length
                ) {
                    found = trigger
                    qualifierStart = start - trigger.length
                    while (true) {
                        val wordLength = language.lengthOfWordBefore(text, qualifierStart)
                        if (wordLength <= 0) break
                        qualifierStart -= wordLength
                    }
                    break
                }
            }

            // The qualifier is the word run before the trigger, kept only if it starts with a
            // letter.
            val qualifier = text.substring(qualifierStart, start - (found?.length ?: 0))
                .takeIf { it.isNotEmpty() && language.letterLengthAt(it, 0) > 0 }

            // This end feeds only the call check; the hint's own end stays at caret.
            var end = caret
            while (true) {
                val wordLength = language.wordLengthAt(text, end)
                if (wordLength <= 0) break
                end += wordLength
            }
            val isCall = end < text.length && text[end] == '('

            // A qualifier is reported only when a trigger was found.
            return CallHint(start, caret, text.substring(start, caret), found, qualifier.takeIf { found != null }, isCall)
        }
    }
}
