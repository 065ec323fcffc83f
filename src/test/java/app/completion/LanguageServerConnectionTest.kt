/*
 * Runs LanguageServerConnection against a real clangd process in a temp folder and checks
 * completion, hover and document versioning. It also checks that start failures, remote errors and
 * calls after shutdown arrive as LanguageServerFailure with the expected Kind. Each test builds
 * its own SupervisorJob scope on Dispatchers.IO and starts a connection through start. It shuts
 * the connection down before cancelling the scope. failureOf runs a block that is expected to
 * throw and returns the caught failure so its kind can be asserted.
 */
package app.completion

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import com.altatix.languageserver.SessionStatus.Phase
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionTriggerKind
import org.eclipse.lsp4j.Position
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** LanguageServerConnection against a real clangd: what it answers, and how it fails. */
class LanguageServerConnectionTest {
    private val text = "struct P { int x; int y; };\nint add(int a, int b) { return a + b; }\nint g(struct P p) { return p.x; }\n"

    /**
     * Wraps the command words and the working folder into SessionOptions. The tests expect start
     * either to return a READY connection or to throw a LanguageServerFailure.
     */
    private suspend fun start(scope: CoroutineScope, dir: Path, vararg command: String) =
        LanguageServerConnection.start(scope, SessionOptions(ServerCommand(command.toList(), dir)))

    /**
     * fail throws an assertion error, which is not a LanguageServerFailure, so it escapes the
     * catch and fails the test whenever block returns normally.
     */
    private suspend fun failureOf(block: suspend () -> Any?): LanguageServerFailure =
        try {
            block()
            fail("expected a LanguageServerFailure")
        } catch (failure: LanguageServerFailure) {
            failure
        }

    @Test
    fun `completes members, hovers and keeps document versions with clangd`(@TempDir dir: Path) = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val file = dir.resolve("a.c").also { Files.writeString(it, text) }
        val uri = file.toUri().toString()
        val clangd = start(scope, dir, "clangd", "--log=error")
        try {
            assertEquals(Phase.READY, clangd.statusFlow.value.phase)
            assertEquals(1, clangd.open(uri, "c", text).version)
            assertEquals(1, clangd.open(uri, "c", text).version, "unchanged text keeps the version")
            val edited = text.replace("return p.x;", "return p.;")
            // The first two opens with identical text both stay at version 1, so this edited open
            // is the first to move to version 2.
            val document = clangd.open(uri, "c", edited)
            assertEquals(2, document.version, "changed text is sent as the next version")
            // After `p.` on line 2; clangd's first answers may be a word list made before its parse.
            val after = Position(2, edited.lines()[2].indexOf("p.") + 2)
            var labels = emptySet<String>()
            // Up to 20 tries 250 ms apart, about five seconds in all. labels keeps the last
            // answer, so a failing assertion below shows what clangd last offered.
            for (attempt in 1..20) {
                val list = clangd.requestCompletion(document, after, CompletionContext(CompletionTriggerKind.Invoked))
                // Labels are trimmed before comparing, so whitespace around a server label does
                // not break the match.
                labels = list.items.map { it.label.trim() }.toSet()
                if (labels == setOf("x", "y")) break
                delay(250)
            }
            assertEquals(setOf("x", "y"), labels)
            // Position(1, 5) is the second line, column 5, which falls inside the name add of "int
            // add(int a, int b)".
            val hover = clangd.hover(document, Position(1, 5))
            assertTrue(HoverTextFormatter.flattenContents(hover?.contents).orEmpty().contains("int add(int a, int b)"), "hover: $hover")
        } finally {
            // The connection is shut down while its scope is still live; the phase check after the
            // finally block then expects STOPPED.
            clangd.shutdown()
            scope.cancel()
        }
        assertEquals(Phase.STOPPED, clangd.statusFlow.value.phase)
    }

    @Test
    fun `fails by kind - missing program, remote error, request after shutdown`(@TempDir dir: Path) = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // A program that does not exist and one that exits with status 3 both surface as
            // Kind.STOPPED rather than as a separate start error.
            val missing = failureOf { start(scope, dir, "no-such-language-server-xyz") }
            assertEquals(Kind.STOPPED, missing.kind)
            val died = failureOf { start(scope, dir, "sh", "-c", "exit 3") }
            assertEquals(Kind.STOPPED, died.kind, "a process that ends before initialize answers")

            val clangd = start(scope, dir, "clangd", "--log=error")
            // An unknown command name gets an error reply from clangd, which is reported as
            // Kind.REMOTE.
            val remote = failureOf { clangd.executeCommand("no.such.command", emptyList()) }
            assertEquals(Kind.REMOTE, remote.kind)
            assertNotNull(remote.code(), "a remote failure carries the server's error code")
            // The document is opened only to give the calls after shutdown a real document to use.
            val document = clangd.open(dir.resolve("b.c").toUri().toString(), "c", text)

            clangd.shutdown()
            assertEquals(Phase.STOPPED, clangd.statusFlow.value.phase)
            // After shutdown, a request on an already opened document and a fresh open both throw
            // Kind.STOPPED.
            assertEquals(Kind.STOPPED, failureOf { clangd.hover(document, Position(1, 5)) }.kind)
            assertEquals(Kind.STOPPED, failureOf { clangd.open(document.uri, "c", "int z;") }.kind)
        } finally {
            scope.cancel()
        }
    }
}
