/*
 * Holds one completion candidate as an immutable bundle of display, filtering, insertion and
 * ranking values plus its expanded Snippet and extra buffer edits. filterText and insertText fall
 * back to label when omitted, and priority defaults to 99.
 */
package app.completion

import com.altatix.client.request.BufferChange
import com.altatix.completion.snippet.Snippet

class CompletionEntry(
    val label: String,
    val filterText: String = label,
    val start: Int,
    val snippet: Snippet,
    val insertText: String = label,
    val sortText: String? = null,
    val documentation: String? = null,
    val detail: String? = null,
    val preselect: Boolean = false,
    val deprecated: Boolean = false,
    val priority: Int = 99,
    val origin: String = "",
    val edits: List<BufferChange> = emptyList(),
    val commitOnly: Boolean = false,
    val command: String? = null,
    val data: Any? = null,
    val kind: String = "text",
    val type: String? = null,
    val description: String? = null,
    val resolvable: Boolean = false,
) {
    /**
     * Kept empty so companion extension functions can be called on CompletionEntry itself.
     */
    companion object
}
