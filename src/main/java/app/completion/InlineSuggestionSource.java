package app.completion;

import com.altatix.completion.inline.InlinePlace;
import com.altatix.completion.inline.InlineSuggestion;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * These are suspend functions too, so the suggestion list may arrive through the continuation
 * instead of the return value.
 */
public interface InlineSuggestionSource {
    Object getSuggestions(InlinePlace inlinePlace, Continuation<? super List<InlineSuggestion>> continuation);

    Object reportShown(String suggestionId, Continuation<? super Unit> continuation);

    Object reportDismissed(String suggestionId, Continuation<? super Unit> continuation);

    /**
     * Along with the id, this reports how many characters of the suggestion were accepted.
     */
    Object reportAccepted(String suggestionId, int acceptedLength, Continuation<? super Unit> continuation);
}
