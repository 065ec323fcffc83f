package app.completion

import com.altatix.completion.match.MatchCase
import java.nio.file.Path

// Input for a completion query: the file, the typed prefix and the surrounding context.
class SourceRequest(
    val path: Path,
    val file: String,
    val language: CompletionLanguage,
    val document: Document,
    val hint: CallHint,
    val trigger: String?,
    val fuzzy: Boolean,
    val matchCase: MatchCase,
)
