package app.completion

import com.altatix.client.response.CompletionServerResponse

/**
 * Fetch the completion server response for [request]'s file and prefix through [handler]'s client.
 */
internal suspend inline fun fetchResponse(handler: LspHandler, request: CompletionRequest2): CompletionServerResponse {
    val client = handler.client
    // Only the request's file and prefix reach the client.
    return client.status(request.path, request.prefix)
}
