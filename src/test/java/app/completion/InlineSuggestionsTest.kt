/*
 * Runs the inline suggestion service end to end through an Engine whose COPILOT_COMMAND starts a
 * Python script as the server. Cases cover status checks, device-flow sign-in and sign-out, and
 * fetching suggestions from full and incremental buffers. Further cases cover outcome counts,
 * cancellation during start, checks on paths and offsets, and files that are never sent. The
 * engine is created lazily on a shared scope, and stop() shuts its server before cancelling that
 * scope. Calls go through engine.call with a JSON request or straight to engine.inline, and codeOf
 * turns an EditException into its status code.
 */
package app.completion

import com.altatix.client.Json
import com.altatix.client.request.BufferChange
import com.altatix.client.request.BufferSync
import com.altatix.client.request.InlineOutcomeRequest
import com.altatix.client.request.InlineSuggestRequest
import com.altatix.client.response.InlineSignInResponse
import com.altatix.client.response.InlineStatusResponse
import com.altatix.client.response.InlineSuggestResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Copilot's status, sign-in and sign-out, inline suggestions and their outcomes, against the stand-in server. */
class InlineSuggestionsTest {
    @TempDir lateinit var folder: Path
    @TempDir lateinit var cache: Path

    // The engine's scope must outlive each call: the Copilot session runs in it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val engine by lazy {
        // The env prefix sets COPILOT_STUB_USER for the script; the script path resolves against
        // the working directory.
        val stub = "env COPILOT_STUB_USER=octo python3 " + Path.of("stubs/copilot-language-server.py").toAbsolutePath()
        Engine(folder, mapOf("COMPLETION_CACHE_DIR" to cache.toString(), "COPILOT_COMMAND" to stub), scope)
    }

    @AfterEach
    fun stop() = runBlocking {
        // The server process is stopped before its scope is cancelled.
        engine.copilot.stopServer()
        scope.cancel()
    }

    private suspend fun call(name: String, request: String = "{}") = engine.call(name, Json.mapper.readTree(request))

    private fun request(file: String, text: String, offset: Int = text.length) =
        InlineSuggestRequest(BufferSync(file, "w1", 1, text = text, length = text.length), offset, invoked = true)

    private suspend fun fetch(file: String, text: String, offset: Int = text.length) = engine.inline.fetchSuggestions(request(file, text, offset))

    private suspend fun signIn() {
        engine.inline.signIn()
        assertEquals("octo", engine.inline.getAuthStatus().user)
    }

    /**
     * null means the block finished without an EditException; other exceptions pass through.
     */
    private suspend fun codeOf(block: suspend () -> Any?): Int? =
        try { block(); null } catch (e: EditException) { e.code }

    @Test
    fun `status is stopped until checked, then signed out, and the refresh starts a stopped server`() = runBlocking {
        // No server is running before the first check.
        assertEquals("stopped", engine.inline.getStatus().state)
        val checked = call("checkStatus") as InlineStatusResponse
        assertEquals("signed-out", checked.state)
        assertNull(checked.user)
        assertEquals("signed-out", (call("getStatus") as InlineStatusResponse).state)

        engine.copilot.stopServer()
        assertEquals("stopped", engine.inline.getStatus().state)
        // getServerStatus starts the stopped server again and reports its sign-in state.
        assertEquals("signed-out", (call("getServerStatus") as InlineStatusResponse).state)
    }

    @Test
    fun `signing in by device flow makes the status ready, and signing out undoes it`() = runBlocking {
        assertEquals("signed-out", engine.inline.checkStatus().state)
        val flow = call("signIn") as InlineSignInResponse
        assertFalse(flow.userCode.isNullOrBlank())
        // The device flow gives a code and an https verification address, but no user yet.
        assertTrue(flow.verificationUri!!.startsWith("https://"))
        assertNull(flow.user)

        // The script completes the sign-in at once, so the status turns ready without further
        // steps.
        val ready = call("getAuthStatus") as InlineStatusResponse
        assertEquals("ready", ready.state)
        assertEquals("octo", ready.user)
        // Signing in again needs no code: it names who is signed in.
        val again = engine.inline.signIn()
        assertEquals("octo", again.user)
        assertNull(again.userCode)
        assertEquals("ready", engine.inline.getStatus().state)

        val out = call("signOut") as InlineStatusResponse
        assertEquals("signed-out", out.state)
        assertNull(out.user)
        assertEquals("signed-out", engine.inline.getStatus().state)
    }

    @Test
    fun `suggestions complete the line at the caret and follow the buffer's edits`() = runBlocking {
        val text = "import os\nprint(os.path)\npri"
        // Signed out, the server refuses: the answer says so with the buffer's version.
        assertEquals(InlineSuggestResponse("unavailable", 1), fetch("src/a.py", text))

        signIn()
        val answer = fetch("src/a.py", text)
        assertEquals("ok", answer.status)
        assertEquals(1, answer.version)
        val suggestion = answer.suggestions.single()
        assertEquals("nt(os.path)", suggestion.text)
        // from and to both equal the caret at the end of the text, so the suggestion inserts
        // without replacing anything.
        assertEquals(text.length, suggestion.from)
        assertEquals(text.length, suggestion.to)

        // An edit on top of version 1 reaches the server: the suggestion follows the new last line.
        val edited = text + "nt(os.path)\nimp"
        // The change inserts at the end of the version-1 text, so version 2 sent with base 1
        // carries only this change.
        val change = BufferChange(text.length, text.length, "nt(os.path)\nimp")
        val next = engine.inline.fetchSuggestions(
            InlineSuggestRequest(BufferSync("src/a.py", "w1", 2, base = 1, length = edited.length, changes = listOf(change)), edited.length),
        )
        assertEquals(2, next.version)
        assertEquals("ort os", next.suggestions.single().text)
        assertEquals(edited.length, next.suggestions.single().from)

        // Changes on a base the engine never saw ask the editor for the full text.
        val unknown = BufferSync("src/a.py", "w1", 9, base = 7, length = edited.length + 1, changes = listOf(BufferChange(0, 0, "#")))
        assertEquals("resync", engine.inline.fetchSuggestions(InlineSuggestRequest(unknown, 0)).status)
    }

    @Test
    fun `each outcome moves its own count, an unknown one is refused`() = runBlocking {
        signIn()
        val id = fetch("a.py", "x = 1\nx =").suggestions.single().id
        var before = engine.inline.getStatus().counts
        for (outcome in listOf("shown", "partial", "accepted", "dropped")) {
            // Every outcome is reported for the same suggestion id with length 2.
            call("reportOutcome", """{"id":"$id","outcome":"$outcome","length":2}""")
            val after = engine.inline.getStatus().counts
            val moved = mapOf(
                "shown" to after.shown - before.shown,
                "accepted" to after.accepted - before.accepted,
                "partial" to after.partial - before.partial,
                "dropped" to after.dropped - before.dropped,
            ).filterValues { it != 0 }
            assertEquals(mapOf(outcome to 1), moved, outcome)
            before = after
        }
        // An unknown outcome is refused with 400 and leaves every count unchanged.
        assertEquals(400, codeOf { engine.inline.reportOutcome(InlineOutcomeRequest(id, "ignored")) })
        assertEquals(before, engine.inline.getStatus().counts)
    }

    @Test
    fun `a start cancelled while it asks for the sign-in status leaves no server running`() = runBlocking {
        // A server that answers every request but checkStatus, and marks that it was asked.
        val server = Files.writeString(folder.resolve("silent.py"), SILENT_SERVER)
        val asked = folder.resolve("asked")
        val silent = Engine(folder, mapOf("COMPLETION_CACHE_DIR" to cache.toString(), "COPILOT_COMMAND" to "python3 $server $asked"), scope)
        val start = scope.launch { silent.copilot.ensureSession() }
        // Polling for that file makes the cancel land while the start waits for checkStatus.
        while (!Files.exists(asked)) delay(20)
        start.cancelAndJoin()

        // Only descendant processes whose command line holds the script path count.
        fun running() = ProcessHandle.current().descendants()
            .anyMatch { it.isAlive && it.info().commandLine().orElse("").contains(server.toString()) }
        // awaitValue polls for up to 10 s until no such process is alive.
        assertFalse(awaitValue(::running) { !it })
    }

    @Test
    fun `no folder, a file outside the folder and a caret outside the file are refused`() = runBlocking {
        // A folder provider that returns null makes every fetch fail with 409.
        val noFolder = InlineCompletionService({ null }, engine.copilot)
        assertEquals(409, codeOf { noFolder.fetchSuggestions(request("a.py", "x")) })
        // Relative paths that climb out of the folder, and an absolute path beside it, are refused
        // with 400.
        assertEquals(400, codeOf { fetch("../a.py", "x") })
        assertEquals(400, codeOf { fetch("src/../../a.py", "x") })
        assertEquals(400, codeOf { fetch(folder.resolveSibling("other.py").toString(), "x") })
        // An offset past the end of the 1-character text, or a negative one, is refused; an offset
        // equal to the length is the default used elsewhere.
        assertEquals(400, codeOf { fetch("a.py", "x", offset = 2) })
        assertEquals(400, codeOf { fetch("a.py", "x", offset = -1) })
    }

    @Test
    fun `secret files are never sent for suggestions`() = runBlocking {
        signIn()
        val text = "KEY=abc\nKE"
        // A plain file first, to show the same text does get a suggestion.
        assertEquals("Y=abc", fetch("config.py", text).suggestions.single().text)
        for (file in listOf(".env", "deploy/.env.local", "keys/server.pem", "secrets/config.py")) {
            // For these paths the answer is "ok" with version 1 and no suggestions, the same as
            // the empty answer shape.
            assertEquals(InlineSuggestResponse("ok", 1), fetch(file, text), file)
        }
    }

    private companion object {
        /**
         * The script reads messages framed by headers: it reads header lines until a blank one,
         * then Content-Length bytes of JSON. It exits on end of input or on an exit message, and
         * initialize gets empty capabilities.
         */
        val SILENT_SERVER = """
            import json, sys
            def read():
                length = 0
                while True:
                    line = sys.stdin.buffer.readline()
                    if not line: sys.exit(0)
                    if not line.strip(): return json.loads(sys.stdin.buffer.read(length))
                    if line.lower().startswith(b"content-length:"): length = int(line.split(b":")[1])
            while True:
                message = read()
                if message.get("method") == "exit": sys.exit(0)
                if message.get("method") == "checkStatus": open(sys.argv[1], "w").close()
                elif "id" in message:
                    result = {"capabilities": {}} if message["method"] == "initialize" else None
                    body = json.dumps({"jsonrpc": "2.0", "id": message["id"], "result": result}).encode()
                    sys.stdout.buffer.write(b"Content-Length: %d\r\n\r\n" % len(body) + body)
                    sys.stdout.buffer.flush()
        """.trimIndent()
    }
}
