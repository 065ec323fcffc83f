package app.completion

import com.altatix.completion.match.MatchCase
import java.nio.file.Path

// Input for a completion query: the file, the typed prefix and the surrounding context.
class CompletionRequest2(
    val path: Path,
    val prefix: String,
    val document: CompletionLanguage,
    val position: Document,
    val scope: CallHint,
    val suffix: String?,
    val fuzzy: Boolean,
    val matchCase: MatchCase,
)
