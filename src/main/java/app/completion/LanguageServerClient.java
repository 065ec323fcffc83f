package app.completion;

import com.altatix.client.request.CompletionChosenRequest;
import com.altatix.client.request.CompletionRequest;
import com.altatix.client.request.CompletionResolveRequest;
import com.altatix.client.request.HighlightRequest;
import com.altatix.client.request.HoverRequest;
import com.altatix.client.request.InlayHintRequest;
import com.altatix.client.request.SignatureRequest;
import com.altatix.client.response.CompletionResolveResponse;
import com.altatix.client.response.CompletionResponse;
import com.altatix.client.response.HighlightResponse;
import com.altatix.client.response.HoverResponse;
import com.altatix.client.response.InlayHintResponse;
import com.altatix.client.response.SignatureResponse;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Every call is a Kotlin suspend function. The Object return is the response, or the suspension
 * marker with the response delivered to the continuation later.
 */
public interface LanguageServerClient {
    Object complete(CompletionRequest completionRequest, Continuation<? super CompletionResponse> continuation);

    Object resolveCompletion(CompletionResolveRequest completionResolveRequest, Continuation<? super CompletionResolveResponse> continuation);

    /**
     * This call produces no data. Completing with Unit only tells the caller that the chosen item
     * was reported.
     */
    Object completionChosen(CompletionChosenRequest completionChosenRequest, Continuation<? super Unit> continuation);

    Object getSignature(SignatureRequest signatureRequest, Continuation<? super SignatureResponse> continuation);

    Object getHover2(HoverRequest hoverRequest, Continuation<? super HoverResponse> continuation);

    Object getHighlights(HighlightRequest highlightRequest, Continuation<? super HighlightResponse> continuation);

    Object getInlayHints(InlayHintRequest inlayHintRequest, Continuation<? super InlayHintResponse> continuation);
}
