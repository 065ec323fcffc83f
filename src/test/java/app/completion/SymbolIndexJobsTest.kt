/*
 * Checks the symbol index behind instant completion, resolve, signature and hover. Symbols are
 * read from the folder's Kotlin and TypeScript files, with no language server involved. engine
 * writes a small util package, a Main.kt that calls into it and a TypeScript module, then builds
 * an Engine over them. complete sends the buffer with the caret just after a given string, and
 * resolve then picks one item by its label. Choices reported through completionChosen raise a
 * history count that reorders later lists; CompletionRanker is also called directly with a fixed
 * history.
 */
package app.completion

import com.altatix.client.request.BufferChange
import com.altatix.client.request.BufferSync
import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.client.request.CompletionResolveRequest
import com.altatix.client.request.HoverRequest
import com.altatix.client.request.SignatureRequest
import com.altatix.client.response.CompletionPlaceResponse
import com.altatix.client.response.CompletionResolveResponse
import com.altatix.client.response.CompletionResponse
import com.altatix.completion.match.MatchCase
import com.altatix.completion.snippet.Snippet
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SymbolIndexJobsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * trimMargin drops everything up to each |. This leaves a Kotlin file with a KDoc-documented
     * greet, a plain whisper, and a Greeter class whose one method is wave.
     */
    private val text = """
        |package util
        |
        |/**
        | * Greets [name] a number of times.
        | */
        |fun greet(name: String, times: Int): String = name.repeat(times)
        |
        |fun whisper(name: String): String = name
        |
        |class Greeter {
        |    fun wave(hand: String): String = hand
        |}
        |""".trimMargin()
    private val greetLine = text.lines().first { it.startsWith("fun greet") }
    /**
     * Places use 1-based lines: indexOf gives greet's 0-based line, plus one.
     */
    private val greetPlace = CompletionPlaceResponse("src/util/Text.kt", text.lines().indexOf(greetLine) + 1)
    /**
     * main has "gre" inside main(), after a single import, as the site for completing greet.
     */
    private val main = "package app\n\nimport java.io.File\n\nfun main() {\n    gre\n}\n"
    private val format = "export function formatPrice(value: number, currency: string): string {\n  return currency + value;\n}\n"

    private fun engine(): Engine {
        val folder = dir.resolve("folder")
        for ((path, body) in listOf("src/util/Text.kt" to text, "src/app/Main.kt" to main, "web/lib/format.ts" to format)) {
            Files.createDirectories(folder.resolve(path).parent)
            Files.writeString(folder.resolve(path), body)
        }
        return Engine(folder, mapOf("COMPLETION_CACHE_DIR" to dir.resolve("cache").toString()))
    }

    private fun buffer(file: String, body: String) = BufferSync(file, "w1", 1, text = body, length = body.length)

    /**
     * Gives the offset just past the first occurrence of s. For "    gre" in main, that is the
     * offset right after "gre".
     */
    private fun after(body: String, s: String) = body.indexOf(s) + s.length

    private suspend fun Engine.complete(file: String, body: String, caretAfter: String): CompletionResponse =
        handler.complete(CompletionRequest(buffer(file, body), after(body, caretAfter), "instant"))

    private suspend fun Engine.resolve(file: String, body: String, caretAfter: String, label: String): CompletionResolveResponse {
        val id = complete(file, body, caretAfter).items.single { it.label == label }.id
        return handler.resolveCompletion(CompletionResolveRequest(file, id))
    }

    @Test
    fun instantCompletionJoinsIndexSymbolsAndKeywordsRankedByHistory() = runBlocking {
        val engine = engine()
        val body = main.replace("gre", "wh")
        // whisper is the only index symbol matching "wh"; when, where and while are Kotlin
        // keywords placed after it.
        val first = engine.complete("src/app/Main.kt", body, "    wh")
        assertEquals(body.indexOf("wh"), first.start)
        assertEquals("kotlin:name", first.slot)
        assertEquals(listOf("whisper", "when", "where", "while"), first.items.map { it.label })
        assertEquals(listOf("index", "keyword", "keyword", "keyword"), first.items.map { it.source })
        val whisper = first.items[0]
        val declaration = text.lines().first { it.startsWith("fun whisper") }
        // detail is the parameter list in parentheses, "(name: String)", and type is the return
        // type.
        assertEquals(declaration.substring(declaration.indexOf('('), declaration.indexOf(')') + 1), whisper.detail)
        assertEquals("String", whisper.type)
        assertEquals("Text.kt", whisper.description)
        assertEquals("whisper()", whisper.snippet)
        // A chosen keyword's history count lifts it above the nearer symbol.
        engine.handler.completionChosen(CompletionChosenRequest(first.slot!!, "where"))
        val second = engine.complete("src/app/Main.kt", body, "    wh")
        awaitReport(engine.monitor) { it.entries >= 1 } // the choice's write lands before the temp folder goes
        // History outranks source: where now comes before whisper, and the other keywords keep
        // their order.
        assertEquals(listOf("where", "whisper", "when", "while"), second.items.map { it.label })
    }

    @Test
    fun afterAReceiverOnlyMembersAreOffered() = runBlocking {
        val engine = engine()
        // "Greeter." after a capitalised name gives the member slot and only Greeter's own method.
        val owner = main.replace("gre", "Greeter.")
        val members = engine.complete("src/app/Main.kt", owner, "Greeter.")
        assertEquals("kotlin:member", members.slot)
        assertEquals(listOf("wave"), members.items.map { it.label })
        assertEquals("Greeter", members.items[0].description)
        // A lower-case receiver searches names: methods only, no functions or keywords.
        val value = main.replace("gre", "g.w")
        // g is declared nowhere in the buffer, and only the method wave matches the prefix w.
        assertEquals(listOf("wave"), engine.complete("src/app/Main.kt", value, "g.w").items.map { it.label })
    }

    @Test
    fun rankerLiftsHistoryPutsWordsBeforeKeywordsAndDeprecatedLast() {
        fun item(label: String, kind: String = "text", deprecated: Boolean = false) =
            CompletionEntry(label = label, start = 0, snippet = Snippet(label), kind = kind, deprecated = deprecated)
        // dd is deprecated, do is a keyword, and dx and dzzz are plain text; zz does not start
        // with d.
        val items = listOf(item("dd", deprecated = true), item("do", kind = "keyword"), item("dx"), item("dzzz"), item("zz"))
        val history = mapOf("dzzz" to 2)
        // With prefix d, zz is dropped. dzzz's history of 2 puts it first, then the plain word dx,
        // then the keyword do, then the deprecated dd.
        val all = CompletionRanker.rankItems(items, "d", 1, MatchCase.FIRST, { history[it] ?: 0 }, 10)
        assertEquals(listOf("dzzz", "dx", "do", "dd"), all.items.map { it.item.label })
        // The same ranking cut to 2 keeps the top two items and marks the result truncated.
        val cut = CompletionRanker.rankItems(items, "d", 1, MatchCase.FIRST, { history[it] ?: 0 }, 2)
        assertTrue(cut.truncated)
        assertEquals(listOf("dzzz", "dx"), cut.items.map { it.item.label })
    }

    @Test
    fun resolveGivesDeclarationDocPlaceAndImportAfterTheLastImport() = runBlocking {
        val engine = engine()
        val resolved = engine.resolve("src/app/Main.kt", main, "    gre", "greet")
        // detail is greet's whole declaration line in a Kotlin fence; documentation is the KDoc
        // text without its comment stars.
        assertEquals("```kotlin\n$greetLine\n```", resolved.detail)
        assertEquals("Greets [name] a number of times.", resolved.documentation)
        assertEquals(greetPlace, resolved.location)
        val end = after(main, "import java.io.File\n")
        // The import is an empty-range insert at the start of the line after the last import.
        assertEquals(listOf(BufferChange(end, end, "import util.greet\n")), resolved.textEdits)
        // An id from no completion list resolves to nothing.
        assertEquals(CompletionResolveResponse(), engine.handler.resolveCompletion(CompletionResolveRequest("src/app/Main.kt", "i99.0")))
    }

    @Test
    fun importEditPlacementAndWhenNoImportIsNeeded() = runBlocking {
        val engine = engine()
        val noImports = "package app\n\nfun main() {\n    gre\n}\n"
        // With no imports, the edit goes after the package line and starts with a blank line.
        val afterPackage = after(noImports, "package app\n")
        assertEquals(
            listOf(BufferChange(afterPackage, afterPackage, "\nimport util.greet\n")),
            engine.resolve("src/app/Main.kt", noImports, "    gre", "greet").textEdits,
        )
        val samePackage = "package util\n\nfun other() {\n    gre\n}\n"
        // No edit is needed when the file is in the same package, util, or when util.* is already
        // imported.
        assertEquals(emptyList<BufferChange>(), engine.resolve("src/util/Other.kt", samePackage, "    gre", "greet").textEdits)
        val imported = main.replace("java.io.File", "util.*")
        assertEquals(emptyList<BufferChange>(), engine.resolve("src/app/Main.kt", imported, "    gre", "greet").textEdits)
        // TypeScript: merged into the same module's `import { }`, else a line after the last import.
        val merged = "import { formatDate } from './lib/format';\n\nformatP\n"
        // Merging into the existing braces inserts ", formatPrice" right after the last imported
        // name, formatDate.
        val brace = after(merged, "formatDate")
        assertEquals(
            listOf(BufferChange(brace, brace, ", formatPrice")),
            engine.resolve("web/main.ts", merged, "formatP", "formatPrice").textEdits,
        )
        val other = "import { a } from \"./a\";\nformatP\n"
        // Otherwise a new import line goes after the last import's line. "./lib/format" is the
        // module path relative to web/main.ts.
        val line = after(other, ";\n")
        assertEquals(
            listOf(BufferChange(line, line, "import { formatPrice } from \"./lib/format\";\n")),
            engine.resolve("web/main.ts", other, "formatP", "formatPrice").textEdits,
        )
    }

    @Test
    fun signatureFromTheIndexSplitsParameters() = runBlocking {
        val engine = engine()
        val body = main.replace("gre", "greet(\"a\", ")
        // The caret follows the first argument and its comma, so the active parameter is times, at
        // index 1.
        val answer = engine.handler.getSignature(SignatureRequest(buffer("src/app/Main.kt", body), after(body, "\"a\", ")))
        assertEquals("index", answer.source)
        val signature = answer.signatures.single()
        // The signature label is greet's declaration without "fun " and without its expression
        // body.
        val label = greetLine.removePrefix("fun ").substringBefore(" =")
        assertEquals(label, signature.label)
        assertEquals(listOf("name: String", "times: Int"), signature.parameters.map { label.substring(it.from, it.to) })
        assertEquals(1, signature.activeParameter)
        // A Kotlin symbol is no signature for a TypeScript call, and outside a call there is none.
        val ts = "greet(1, "
        // A Kotlin index symbol does not answer a TypeScript call, and a caret after "gre" with no
        // open parenthesis gets no signature.
        assertTrue(engine.handler.getSignature(SignatureRequest(buffer("web/x.ts", ts), ts.length)).signatures.isEmpty())
        assertTrue(engine.handler.getSignature(SignatureRequest(buffer("src/app/Main.kt", main), after(main, "gre"))).signatures.isEmpty())
    }

    @Test
    fun hoverFromTheIndexShowsDeclarationAndDoc() = runBlocking {
        val engine = engine()
        val body = main.replace("gre", "greet(\"a\", 2)")
        val start = body.indexOf("greet")
        // start + 2 falls inside greet, and the hover range must still span the whole word.
        val hover = engine.handler.getHover(HoverRequest(buffer("src/app/Main.kt", body), start + 2))
        // Hover text joins the fenced declaration and the KDoc text with a blank line.
        assertEquals("```kotlin\n$greetLine\n```\n\nGreets [name] a number of times.", hover.text)
        assertEquals(start, hover.from)
        assertEquals(start + "greet".length, hover.to)
        assertEquals(greetPlace, hover.place)
        assertEquals("index", hover.source)
        // A Kotlin symbol is no hover for a TypeScript word.
        assertNull(engine.handler.getHover(HoverRequest(buffer("web/x.ts", "greet"), 2)).text)
    }
}
