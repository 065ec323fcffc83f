/*
 * Reduces hover contents, whether a single string, markup, or a list of strings and code snippets,
 * to one string. Code snippets are wrapped by formatCode in a backtick fence tagged with their
 * language. A result that is null or only whitespace comes back as null.
 */
package app.completion

import org.eclipse.lsp4j.MarkedString
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.jsonrpc.messages.Either

object HoverTextFormatter {
    fun extractText(contents: Either<String, MarkupContent>?): String? {
        val text = when {
            contents == null -> null
            contents.isLeft -> contents.left
            else -> contents.right?.value
        }
        return text?.takeIf { it.isNotBlank() }
    }

    /**
     * Parts are joined with a blank line between them, and blank parts are dropped first, so they
     * add no empty gaps.
     */
    fun flattenContents(contents: Either<List<Either<String, MarkedString>>, MarkupContent>?): String? {
        val text = when {
            contents == null -> null
            contents.isRight -> contents.right?.value
            else -> contents.left
                .orEmpty()
                .mapNotNull { item ->
                    if (item.isLeft) item.left
                    else item.right?.let { formatCode(it.value.orEmpty(), it.language.orEmpty()) }
                }
                .filter { it.isNotBlank() }
                .joinToString("\n\n")
        }
        return text?.takeIf { it.isNotBlank() }
    }

    /**
     * Code containing a run of four backticks gets a five-backtick fence. Code with no backticks,
     * or only shorter runs, gets three.
     */
    fun formatCode(code: String, language: String): String {
        // The fence must be longer than any backtick run inside the code, and at least three long.
        val fenceLength = Regex("`+").findAll(code)
            .maxOfOrNull { it.value.length }
            ?.plus(1)
            ?.coerceAtLeast(3)
            ?: 3
        val fence = "`".repeat(fenceLength)
        return "$fence$language\n$code\n$fence"
    }
}
