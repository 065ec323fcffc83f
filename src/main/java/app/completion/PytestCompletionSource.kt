/*
 * Offers pytest fixture names as completions in test files, but only when the name being completed
 * has no receiver. evaluate checks the request and moves the blocking work to the IO dispatcher.
 * collectFixtures finds the fixture slot at the cursor, gathers fixtures from the project root
 * through FixtureCollector, then adds builtin fixtures not already found. Entries are filtered by
 * the typed prefix and by names already taken in the slot, and their list order is fixed in
 * sortText.
 */
package app.completion

import com.altatix.completion.snippet.Snippet
import com.altatix.completion.source.Tier
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class PytestCompletionSource(
    private val fileLister: (Path, Path) -> List<Path> = { root, file ->
        FixtureFiles.paths(FixtureFiles.locate(root, file))
    },
): CompletionSource {
    override val name = "pytest"
    override val tier = Tier.SERVER

    override suspend fun evaluate(request: SourceRequest): SourceResult {
        if (request.hint.hasReceiver) return SourceResult.empty
        if (!FixtureCollector.isTestFile(request.file)) return SourceResult.empty

        // runInterruptible lets cancellation of the calling coroutine interrupt the file reads on
        // the IO thread.
        return runInterruptible(Dispatchers.IO) { collectFixtures(request, fileLister) }
    }

    private fun collectFixtures(
        request: SourceRequest,
        fk: (Path, Path) -> List<Path>,
    ): SourceResult {
        // The slot lookup works on a UTF-8 byte offset, not a char offset.
        val cursor = request.document.text.substring(0, request.hint.end).toByteArray().size
        // Example: with the text "é" before the cursor, hint.end 1 becomes byte offset 2. If there
        // is no slot at the cursor, no fixtures are offered.
        val slot = FixtureIndex.slotFor(request.document.text, cursor) ?: return SourceResult.empty
        val path = request.path
        val current = path.resolve(request.file.trimStart('/')).normalize()
        val collector = FixtureCollector(
            rootPath = path,
            readSrc = { candidate ->
                if (candidate == current) {
                    // The current file is read from the open document, so unsaved edits count;
                    // other files come from disk, and an unreadable file yields null.
                    request.document.text
                } else {
                    runCatching { Files.readString(candidate) }.getOrNull()
                }
            },
            fileLister = fk(path, current)
        )
        val fixtures = collector.collect(current, slot.owner)
        val inPath = fixtures.map { f ->
            val label = if (f.file.startsWith(path)) path.relativize(f.file).toString() else f.file.fileName.toString()
            // Priority score: 0 for the current file, 1 for a file under the root, 2 for anywhere
            // else; builtins get 3 below.
            val score = when {
                f.file == current -> 0
                f.file.startsWith(path) -> 1
                else -> 2
            }
            Triple(f.name, label, score)
        }
        val inPathNames = inPath.map { it.first }.toSet()
        // Builtins that share a name with a collected fixture are dropped, so they are not listed
        // next to it.
        val bareNames = FixtureCollector.builtinFixtures().keys - inPathNames
        val generic = bareNames.sorted().map { Triple(it, "pytest", 3) }
        // Index 7 becomes sortText "0007", which keeps this order under a plain text sort.
        val ranked = (inPath + generic)
            .filterNot { (name, _, _) -> name in slot.taken || !name.startsWith(request.hint.name) }
            .mapIndexed { index, (name, label, score) ->
                CompletionEntry(
                    label = name,
                    kind = "variable",
                    start = request.hint.start,
                    snippet = Snippet(text = name),
                    detail = "fixture",
                    description = label,
                    priority = score,
                    sortText = index.toString().padStart(4, '0')
                )
            }

        return SourceResult(ranked)
    }

    companion object
}
