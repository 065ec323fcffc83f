package app.completion;

import com.altatix.client.response.CompletionResolveResponse;
import com.altatix.completion.source.Tier;

import kotlin.coroutines.Continuation;

public interface CompletionSource {
    Object evaluate(CompletionRequest2 completionRequest, Continuation<? super CompletionResponse2> continuation);

    String getName();

    Tier getTier();

    /**
     * Sources that add nothing on resolve inherit this default, and any source can override it to
     * fill in details.
     */
    default Object resolve(CompletionItem2 completionItem, CompletionRequest2 completionRequest, Continuation<? super CompletionResolveResponse> continuation) {
        return resolveDefault(this, completionItem, completionRequest, continuation);
    }

    // Default resolution: an empty response with all optional fields left at their defaults.
    static Object resolveDefault(CompletionSource completionSource, CompletionItem2 completionItem, CompletionRequest2 completionRequest, Continuation<? super CompletionResolveResponse> continuation) {
        // 15 is binary 1111, so Kotlin's default-argument constructor ignores the first four nulls
        // and uses their default values. The trailing null is that constructor's marker argument.
        return new CompletionResolveResponse(null, null, null, null, 15, null);
    }
}
