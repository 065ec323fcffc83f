package app.completion

import com.altatix.client.response.CompletionServerResponse

/**
 * The mapped completion response: [CompletionItem2] items, whether the result is incomplete, the server response
 * and a set of names.
 */
class CompletionResponse2(
  val items: List<CompletionItem2> = emptyList(),
  val incomplete: Boolean = false,
  val response: CompletionServerResponse? = null,
  val names: Set<String> = emptySet(),
) {
  companion object {
    /**
     * Shared instance: no items, complete, no server response, no names.
     */
    val empty = CompletionResponse2()
  }
}
