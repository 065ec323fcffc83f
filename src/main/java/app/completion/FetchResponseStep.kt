package app.completion

import com.altatix.client.response.CompletionServerResponse

/**
 * Fetch the completion server response for [request]'s folder and file through [handler]'s client.
 */
internal suspend inline fun fetchResponse(handler: LspHandler, request: SourceRequest): CompletionServerResponse {
    val client = handler.client
    // Only the request's folder and file reach the client.
    return client.status(request.path, request.file)
}
