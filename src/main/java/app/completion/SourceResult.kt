/*
 * Holds one completion source's mapped answer; the shared empty instance stands for no items,
 * complete, with no server response or names.
 */
package app.completion

import com.altatix.client.response.CompletionServerResponse

/**
 * The mapped completion response: [CompletionEntry] items, whether the result is incomplete, the server response
 * and a set of names.
 */
class SourceResult(
  val items: List<CompletionEntry> = emptyList(),
  val incomplete: Boolean = false,
  val response: CompletionServerResponse? = null,
  val names: Set<String> = emptySet(),
) {
  companion object {
    /**
     * Shared instance: no items, complete, no server response, no names.
     */
    val empty = SourceResult()
  }
}
