/*
 * Groups the calls of an inline suggestion service: status checks, sign-in and sign-out, fetching
 * suggestions for an InlineSuggestRequest, and reporting an outcome. Five of the calls answer with
 * InlineStatusResponse; signIn alone returns InlineSignInResponse.
 */
package app.completion

import com.altatix.client.request.InlineOutcomeRequest
import com.altatix.client.request.InlineSuggestRequest
import com.altatix.client.response.InlineSignInResponse
import com.altatix.client.response.InlineStatusResponse
import com.altatix.client.response.InlineSuggestResponse

/**
 * Each method is a Kotlin suspend function.
 */
interface InlineSuggestService {
    suspend fun checkStatus(): InlineStatusResponse

    suspend fun getAuthStatus(): InlineStatusResponse

    suspend fun getServerStatus(): InlineStatusResponse

    suspend fun signIn(): InlineSignInResponse

    suspend fun signOut(): InlineStatusResponse

    suspend fun getStatus(): InlineStatusResponse

    suspend fun fetchSuggestions(inlineSuggestRequest: InlineSuggestRequest): InlineSuggestResponse

    /**
     * The Unit result only signals that the outcome report has finished.
     */
    suspend fun reportOutcome(inlineOutcomeRequest: InlineOutcomeRequest)
}
