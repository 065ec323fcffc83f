/*
 * Drives one shared Engine over a temp folder of C and Python files. It checks that the handler's
 * completion, resolve, signature, hover, highlight and inlay hint calls are answered by clangd,
 * pyright and pylsp. It also follows how a file's server status moves between starting, ready and
 * unavailable. setUp writes the files and builds the engine once, the tests go through
 * engine.handler and inspect engine.registry, and tearDown shuts down every registered connection
 * before deleting the folder. Servers may answer before their parse is done, so completeUntil
 * repeats the server tier until a predicate holds. The last test launches the program's own main
 * in a child process with clangd removed from PATH.
 */
package app.completion

import com.altatix.client.Json
import com.altatix.client.request.*
import com.altatix.client.response.CompletionResponse
import com.altatix.completion.match.MatchCase
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/** The folder's language servers through the engine's handler; one engine for the class. */
class LanguageServerJobsTest {
    companion object {
        /**
         * C declares struct P with members x and y. MEMBER cuts p.x down to p., so AFTER_DOT is
         * the offset just after the dot, where only x and y should be offered.
         */
        const val C = "struct P { int x; int y; };\nint f(int a, int b) { return a + b; }\n" +
            "int g(struct P p) { int total = f(1, 2); total += p.x; return total; }\n"
        val MEMBER = C.replace("p.x;", "p.;")
        val AFTER_DOT = MEMBER.indexOf("p.;") + 2
        /**
         * PY ends with "os.pa". A caret at PY.length - 1 sits after "pa", just before the final
         * newline.
         */
        const val PY = "import os\nos.pa\n"
        lateinit var dir: Path
        lateinit var engine: Engine

        @JvmStatic @BeforeAll
        fun setUp() {
            dir = Files.createTempDirectory("server-jobs")
            // An empty compile_flags.txt in sub and in again makes each of those folders its own
            // clangd root, separate from the temp folder's root.
            val files = mapOf("a.c" to C, "a.py" to PY, "sub/compile_flags.txt" to "", "sub/b.c" to MEMBER, "again/compile_flags.txt" to "", "again/c.c" to MEMBER)
            for ((file, text) in files) Files.createDirectories(dir.resolve(file).parent).also { Files.writeString(dir.resolve(file), text) }
            // COMPLETION_CACHE_DIR puts the engine's cache inside the temp folder, so
            // deleteRecursively removes the cache too.
            engine = Engine(dir, mapOf("COMPLETION_CACHE_DIR" to dir.resolve("cache").toString()))
        }

        @JvmStatic @AfterAll
        fun tearDown() {
            runBlocking {
                for (root in listOf(dir, dir.resolve("sub"), dir.resolve("again")))
                    // serverFor yields null for any key that never started at a root, and the safe
                    // call skips those; every root and key pair is tried.
                    for (key in listOf("clangd", "pyright", "pylsp")) engine.registry.serverFor(key, root)?.connection?.shutdown()
            }
            dir.toFile().deleteRecursively()
        }

        /**
         * Every buffer is sent as window w1 at version 1, with its full text and its length.
         */
        fun buffer(file: String, text: String) = BufferSync(file, "w1", 1, text = text, length = text.length)

        suspend fun complete(file: String, text: String, offset: Int, tier: String): CompletionResponse =
            engine.handler.complete(CompletionRequest(buffer(file, text), offset, tier))

        /** Bounded retries: a server's first answer may come before its parse. */
        suspend fun completeUntil(file: String, text: String, offset: Int, done: (CompletionResponse) -> Boolean): CompletionResponse {
            // The first request comes before the loop, so there are at most 21 requests and 20
            // waits of 250 ms.
            var answer = complete(file, text, offset, "server")
            for (attempt in 1..20) {
                if (done(answer)) break
                delay(250)
                answer = complete(file, text, offset, "server")
            }
            return answer
        }

        fun members(answer: CompletionResponse) = answer.items.map { it.label.trim() }.toSet()

        suspend fun clangdMembers(file: String) = completeUntil(file, MEMBER, AFTER_DOT) { members(it) == setOf("x", "y") }
    }

    @Test
    fun `server tier lists the struct members from clangd and resolves them`() = runBlocking {
        val answer = clangdMembers("a.c")
        assertEquals(setOf("x", "y"), members(answer))
        assertEquals(setOf("server"), answer.items.map { it.source }.toSet())
        assertEquals("ready", answer.server?.status)
        val x = answer.items.first { it.label.trim() == "x" }
        // resolveCompletion finds the item by the id handed out in the completion list. For x,
        // clangd's resolved detail is its type in a C code fence.
        val resolved = engine.handler.resolveCompletion(CompletionResolveRequest("a.c", x.id))
        assertEquals("```c\nint\n```", resolved.detail)
    }

    @Test
    fun `instant tier reports the file's server state`() = runBlocking {
        // The instant tier does not wait for a server. A .kt file reports none, and sub/b.c, whose
        // root has no server yet, reports starting.
        assertEquals("none", complete("a.kt", "fun k() {}", 3, "instant").server?.status)
        assertEquals("starting", complete("sub/b.c", MEMBER, AFTER_DOT, "instant").server?.status, "no server yet")
        assertEquals(setOf("x", "y"), members(clangdMembers("sub/b.c")))
        assertNotNull(engine.registry.serverFor("clangd", dir.resolve("sub")), "compile_flags.txt marks its own root")
        var status: String? = null
        // Polls the instant tier until it reports ready, at most 20 times, 250 ms apart.
        for (attempt in 1..20) {
            status = complete("sub/b.c", MEMBER, AFTER_DOT, "instant").server?.status
            if (status == "ready") break
            delay(250)
        }
        assertEquals("ready", status)
    }

    @Test
    fun `signature, hover, highlights and inlay hints come from clangd`() = runBlocking {
        clangdMembers("a.c")
        // call is the offset of f in "f(1, 2)". call + 5 lands on the 2, past the comma, so the
        // active parameter is b at index 1.
        val call = C.indexOf("f(1, 2)")
        val signature = engine.handler.getSignature(SignatureRequest(buffer("a.c", C), call + 5, ","))
        assertEquals("server", signature.source)
        val active = signature.signatures[signature.active]
        assertEquals(1, active.activeParameter)
        // A parameter's from and to index into the signature label, so the substring is that
        // parameter's own text.
        assertEquals("int b", active.parameters[1].let { active.label.substring(it.from, it.to) })

        val hover = engine.handler.getHover(HoverRequest(buffer("a.c", C), call))
        assertEquals("server", hover.source)
        assertTrue(hover.text.orEmpty().contains("int f(int a, int b)"), hover.text)
        // The hover range covers the single character f, from call to call + 1.
        assertEquals(call to call + 1, hover.from to hover.to)

        // Collects every whole-word "total" as a start-to-end pair; there are three. The request
        // sits at the second use, and all three must come back in order.
        val uses = Regex("\\btotal\\b").findAll(C).map { it.range.first to it.range.last + 1 }.toList()
        val highlights = engine.handler.getHighlights(HighlightRequest(buffer("a.c", C), uses[1].first))
        assertEquals("server", highlights.source)
        assertEquals(uses, highlights.highlights.map { it.from to it.to })

        val hints = engine.handler.getInlayHints(InlayHintRequest(buffer("a.c", C), 0, C.length, listOf("type", "parameter")))
        // Parameter hints sit where each argument starts: call + 2 is before the 1 and call + 5 is
        // before the 2.
        assertEquals(listOf(call + 2 to "a:", call + 5 to "b:"), hints.hints.filter { it.kind == "parameter" }.map { it.offset to it.text })
        // Asking only for type hints must leave out every parameter hint.
        val typesOnly = engine.handler.getInlayHints(InlayHintRequest(buffer("a.c", C), 0, C.length, listOf("type")))
        assertTrue(typesOnly.hints.none { it.kind == "parameter" })
    }

    @Test
    fun `python completes from pyright and pylsp, and resolve adds documentation`() = runBlocking {
        // sources collects which sources offered the label "path"; both the server and the
        // companion must offer it.
        val sources = { a: CompletionResponse -> a.items.filter { it.label == "path" }.map { it.source }.toSet() }
        val paths = completeUntil("a.py", PY, PY.length - 1) { sources(it) == setOf("server", "companion") }.items.filter { it.label == "path" }
        assertEquals(setOf("server", "companion"), paths.map { it.source }.toSet())
        assertNull(paths.first { it.source == "server" }.documentation, "pyright's comes on resolve")
        // Every "path" item, from either source, must carry non-blank documentation once resolved.
        for (item in paths) {
            val resolved = engine.handler.resolveCompletion(CompletionResolveRequest("a.py", item.id))
            assertTrue(resolved.documentation.orEmpty().isNotBlank(), "${item.source}: $resolved")
        }
    }

    @Test
    fun `a stopped server is started again`() = runBlocking {
        val root = dir.resolve("again")
        assertEquals(setOf("x", "y"), members(clangdMembers("again/c.c")))
        // The non-null assertion relies on clangdMembers having just started the server for this
        // root.
        val first = engine.registry.serverFor("clangd", root)!!
        first.connection.shutdown()
        // Right after shutdown, the instant tier reports starting for this root.
        assertEquals("starting", complete("again/c.c", MEMBER, AFTER_DOT, "instant").server?.status)
        assertEquals(setOf("x", "y"), members(clangdMembers("again/c.c")), "the next completion starts it again")
        val second = engine.registry.serverFor("clangd", root)!!
        // assertNotSame compares identity, so the restart must register a new server object rather
        // than reuse the stopped one.
        assertNotSame(first, second)

        // A server that stops under a completion is let go.
        val resolver = CompletionResolver(engine.registry)
        // The candidate is taken while the server is still live, and only then is the server shut
        // down, so CompletionService meets a server that stopped under it.
        val candidate = (resolver.resolve(dir, "again/c.c") as CompletionResolver.Outcome.Found).candidate
        second.connection.shutdown()
        val language = LanguageRegistry.findLanguage("again/c.c")
        // The request is built by hand from the root, the file, its language, the buffer as a
        // Document and the call hint at AFTER_DOT.
        val request = SourceRequest(dir, "again/c.c", language, Document("w1", 1, MEMBER),
            CallHint.parse(MEMBER, AFTER_DOT, language), null, false, MatchCase.fromName(null))
        val stopped = CompletionService(resolver, 10.seconds).complete(candidate, request).response
        assertEquals("unavailable", stopped?.status)
        assertTrue(stopped?.message.orEmpty().endsWith("The next completion starts it again."), stopped?.message)
        // After the unavailable answer, the registry holds no clangd for this root, and the last
        // completion starts a new one.
        assertNull(engine.registry.serverFor("clangd", root), "activate lets the stopped server go")
        assertEquals(setOf("x", "y"), members(clangdMembers("again/c.c")))
    }

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun `a missing server program answers unavailable`() {
        // The program's own start, with a PATH that has no clangd.
        val path = System.getenv("PATH").split(':').filterNot { Files.isExecutable(Path.of(it, "clangd")) }.joinToString(":")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Starts MainKt with the test's classpath and the temp folder as its argument, discards
        // its stderr and gives it its own cache folder.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.completion.MainKt", dir.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["PATH"] = path; environment()["COMPLETION_CACHE_DIR"] = dir.resolve("cache2").toString() }
            .start()
        // Two newline-delimited JSON calls, server tier first and instant tier second, both
        // completing after the dot in a.c.
        val lines = listOf("server", "instant").joinToString("") { tier ->
            Json.mapper.writeValueAsString(mapOf("call" to "complete", "request" to CompletionRequest(buffer("a.c", MEMBER), AFTER_DOT, tier))) + "\n"
        }
        val answers = try {
            // Closing the writer ends the child's input. readLines returns only once the child
            // closes its output, and the 120-second timeout on a separate thread bounds that wait.
            process.outputStream.bufferedWriter().use { it.write(lines) }
            process.inputStream.bufferedReader().readLines().map { Json.mapper.readTree(it).path("server") }
        } finally {
            process.destroy()
        }
        // Both tiers must answer unavailable with the not-found message.
        assertEquals(2, answers.size)
        for (server in answers) {
            assertEquals("unavailable", server.path("status").asString())
            assertTrue(server.path("message").asString().contains("clangd was not found"), server.toString())
        }
    }
}
