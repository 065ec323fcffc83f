/*
 * Supplies inline suggestions for an InlinePlace, and takes back what happened to each one, keyed
 * by its suggestion id: shown, dismissed or accepted.
 */
package app.completion

import com.altatix.completion.inline.InlinePlace
import com.altatix.completion.inline.InlineSuggestion

/**
 * These are suspend functions too, so the suggestion list may arrive through the continuation
 * instead of the return value.
 */
interface InlineSuggestionSource {
    suspend fun getSuggestions(inlinePlace: InlinePlace): List<InlineSuggestion>

    suspend fun reportShown(suggestionId: String)

    suspend fun reportDismissed(suggestionId: String)

    /**
     * Along with the id, this reports how many characters of the suggestion were accepted.
     */
    suspend fun reportAccepted(suggestionId: String, acceptedLength: Int)
}
