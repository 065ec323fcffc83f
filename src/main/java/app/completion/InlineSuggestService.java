package app.completion;

import com.altatix.client.request.InlineOutcomeRequest;
import com.altatix.client.request.InlineSuggestRequest;
import com.altatix.client.response.InlineSignInResponse;
import com.altatix.client.response.InlineStatusResponse;
import com.altatix.client.response.InlineSuggestResponse;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each method is a Kotlin suspend function seen from Java: it returns either the result or the
 * suspension marker, and in the latter case it later resumes the continuation with the result.
 */
public interface InlineSuggestService {
    Object checkStatus(Continuation<? super InlineStatusResponse> continuation);

    Object getAuthStatus(Continuation<? super InlineStatusResponse> continuation);

    Object getServerStatus(Continuation<? super InlineStatusResponse> continuation);

    Object signIn(Continuation<? super InlineSignInResponse> continuation);

    Object signOut(Continuation<? super InlineStatusResponse> continuation);

    Object getStatus(Continuation<? super InlineStatusResponse> continuation);

    Object fetchSuggestions(InlineSuggestRequest inlineSuggestRequest, Continuation<? super InlineSuggestResponse> continuation);

    /**
     * The Unit result only signals that the outcome report has finished.
     */
    Object reportOutcome(InlineOutcomeRequest inlineOutcomeRequest, Continuation<? super Unit> continuation);
}
