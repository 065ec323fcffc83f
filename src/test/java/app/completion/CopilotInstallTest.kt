/*
 * Checks the install of the inline-suggestion server. Cases cover a full install through the
 * engine for the running platform, refusal when no build exists, keeping an executable already in
 * place without any request, and rejecting a download whose checksum, contents or HTTP status is
 * wrong. Redirected wraps a real HttpClient so every request goes to one fixed address while the
 * requested URIs are recorded, which lets a local HttpServer answer for any package. tgz and
 * sha512 build a package and its digest, and service wires an installer into a CopilotService
 * whose progress lines are collected for assertions.
 */
package app.completion

import com.altatix.client.Json
import com.altatix.client.response.InlineStatusResponse
import com.altatix.completion.inline.copilot.CopilotRelease
import com.altatix.completion.inline.copilot.CopilotState
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.*
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.*
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.*
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CopilotInstallTest {
    @TempDir lateinit var dir: Path

    /** Real HTTP, but sent to [to]; the URIs asked for are kept. */
    private class Redirected(private val to: URI) : HttpClient() {
        private val real = newHttpClient()
        val asked = CopyOnWriteArrayList<URI>()
        /**
         * Only the body handler is reused: the method and headers of r are not forwarded, and a
         * plain GET goes to the fixed address.
         */
        override fun <T> sendAsync(r: HttpRequest, h: HttpResponse.BodyHandler<T>): CompletableFuture<HttpResponse<T>> {
            asked += r.uri()
            return real.sendAsync(HttpRequest.newBuilder(to).build(), h)
        }
        override fun <T> sendAsync(r: HttpRequest, h: HttpResponse.BodyHandler<T>, p: HttpResponse.PushPromiseHandler<T>?) = sendAsync(r, h)
        /**
         * send blocks on sendAsync, so both paths record the URI.
         */
        override fun <T> send(r: HttpRequest, h: HttpResponse.BodyHandler<T>): HttpResponse<T> = sendAsync(r, h).get()
        override fun cookieHandler() = real.cookieHandler()
        override fun connectTimeout() = real.connectTimeout()
        override fun followRedirects() = real.followRedirects()
        override fun proxy() = real.proxy()
        override fun sslContext() = real.sslContext()
        override fun sslParameters() = real.sslParameters()
        override fun authenticator() = real.authenticator()
        override fun version() = real.version()
        override fun executor() = real.executor()
    }

    private fun tgz(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        // Closing the tar stream through use writes the archive end and the gzip trailer before
        // out is read.
        TarArchiveOutputStream(GzipCompressorOutputStream(out)).use { tar ->
            for ((name, text) in entries) {
                // The entry size is the character count, which matches the bytes written only for
                // ASCII text like the entries used here.
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
                tar.write(text.toByteArray())
                tar.closeArchiveEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * The digest is SHA-512 encoded in Base64, the form each CopilotRelease built in these tests
     * carries.
     */
    private fun sha512(bytes: ByteArray) = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(bytes))

    private fun service(installer: CopilotInstaller, lines: MutableList<String>) =
        CopilotService(installer, { dir }, ProgressTracker { lines += it }, CoroutineScope(Job()))

    @Test
    fun `install downloads, verifies and installs once through the engine, and stop answers`() = runBlocking {
        val release = CopilotRelease.forPlatform()
        // Where no package exists for this platform, the test is skipped, not failed.
        assumeTrue(release != null, "no published server for this platform")
        val root = dir.resolve("install")
        // An old version is swept away; hidden directories (other downloads) and plain files are not.
        listOf("0.1.0", ".download-other").forEach { Files.createDirectories(root.resolve(it)) }
        Files.writeString(root.resolve("notes.txt"), "kept")
        val lines = CopyOnWriteArrayList<String>()
        val engine = Engine(
            Files.createDirectories(dir.resolve("folder")),
            mapOf("COMPLETION_CACHE_DIR" to dir.resolve("cache").toString(), "COPILOT_INSTALL_DIR" to root.toString()),
            show = { lines += it },
        )
        val empty = Json.mapper.createObjectNode()
        suspend fun state(call: String) = (engine.call(call, empty) as InlineStatusResponse).state
        assertEquals("not-installed", state("getStatus"))

        // Two installs at once: one download, and both end installed.
        val both = withTimeout(600_000) {
            listOf(async { engine.call("installCopilot", empty) }, async { engine.call("installCopilot", empty) })
                .map { it.await() as InlineStatusResponse }
        }
        both.forEach { assertEquals(CopilotState.STOPPED.id, it.state) }
        // One download: its byte count never goes back, and the last report is the whole of it.
        val progress = lines.mapNotNull { Regex("(\\d+) of (\\d+) bytes").find(it)?.groupValues }
        val counts = progress.map { it[1].toLong() }
        // Equal to its sorted copy means the count never decreases, which two interleaved
        // downloads reporting to the same lines would break.
        assertEquals(counts.sorted(), counts, lines.toString())
        // Every report names the same total, and the last count equals it, so the final report
        // covers the whole package.
        assertEquals(setOf(counts.last()), progress.map { it[2].toLong() }.toSet())
        // Each of the two calls reports done, though only one download ran.
        assertEquals(2, lines.count { it == "GitHub Copilot install: done." }, lines.toString())

        val server = root.resolve(release!!.version).resolve("copilot-language-server")
        assertTrue(Files.isRegularFile(server) && Files.isExecutable(server))
        assertEquals(setOf(release.version, ".download-other", "notes.txt"), root.listDirectoryEntries().map { it.fileName.toString() }.toSet())
        // Running the installed binary with --version shows it works and is the expected version;
        // it gets 60 seconds.
        val run = ProcessBuilder(server.toString(), "--version").redirectErrorStream(true).start()
        assertTrue(run.waitFor(60, TimeUnit.SECONDS))
        assertTrue(run.inputStream.readAllBytes().decodeToString().contains(release.version))

        val before = lines.size
        // A third install finds the server in place, so only the started and done lines follow,
        // with no progress.
        assertEquals("stopped", state("installCopilot"))
        assertEquals(listOf("GitHub Copilot install: started.", "GitHub Copilot install: done."), lines.drop(before))
        assertEquals("stopped", state("stopCopilot"))
    }

    @Test
    fun `no build for the platform is refused as 501 and shown failed`() = runBlocking {
        // forPlatform gives null for Windows on amd64, the case the service below is built with.
        assertNull(CopilotRelease.forPlatform("Windows 10", "amd64"))
        val lines = mutableListOf<String>()
        val copilot = service(CopilotInstaller(dir, release = null), lines)
        // assertThrows takes a plain lambda, so the suspend call runs inside runBlocking.
        val e = assertThrows<EditException> { runBlocking { copilot.installServer() } }
        assertEquals(501, e.code)
        assertEquals(listOf("GitHub Copilot install: started.", "GitHub Copilot install: failed. ${e.message}"), lines)
        assertEquals(CopilotState.UNSUPPORTED, copilot.currentStatus().state)
    }

    @Test
    fun `an executable server already in place is kept without any request`() = runBlocking {
        // The digest is of empty bytes; nothing is downloaded here, so it is never compared.
        val release = CopilotRelease("9.9.9", "linux-x64", sha512(ByteArray(0)))
        // Port 1 on loopback refuses the connection, so any request fails at once.
        val client = Redirected(URI("http://127.0.0.1:1/")) // nothing listens there
        val installer = CopilotInstaller(dir, release, client)
        val server = Files.createDirectories(dir.resolve("9.9.9")).resolve("copilot-language-server")
        Files.writeString(server, "#!/bin/sh\n")
        // Not executable: not installed, so it asks the registry, which cannot be reached.
        assertEquals(503, assertThrows<EditException> { runBlocking { installer.install {} } }.code)
        assertEquals(listOf(release.url), client.asked)
        server.toFile().setExecutable(true)
        // With the bit set, install returns at once: a progress report would fail the test, and
        // the request count stays at 1.
        installer.install { fail("progress reported: $it") }
        assertEquals(1, client.asked.size)
    }

    @Test
    fun `a download that is not the published package is refused`() = runBlocking {
        var serve: (HttpExchange) -> Unit = {}
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // serve is swapped for each case, and every exchange is closed even when serve throws.
        http.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        // Each refused case copies this release with a real digest.
        val release = CopilotRelease("9.9.9", "linux-x64", "")
        val client = Redirected(URI("http://127.0.0.1:${http.address.port}/p.tgz"))
        val root = dir.resolve("install")
        fun send(status: Int, body: ByteArray) { serve = { it.sendResponseHeaders(status, body.size.toLong()); it.responseBody.write(body) } }
        fun refused(sha: String, says: String) {
            val lines = mutableListOf<String>()
            // Each case builds a new installer over the same root, so leftovers from one case
            // would show in the next check.
            val e = assertThrows<EditException> { runBlocking { service(CopilotInstaller(root, release.copy(sha512 = sha), client), lines).installServer() } }
            assertEquals(502, e.code)
            assertTrue(e.message.contains(says), e.message)
            assertEquals("GitHub Copilot install: failed. ${e.message}", lines.last())
            // After every failure, root must be empty: no version folder and no download folder.
            assertEquals(emptyList<Path>(), root.listDirectoryEntries(), "nothing installed, the download's directory removed")
        }
        try {
            val good = tgz("package/copilot-language-server" to "#!/bin/sh\n")
            send(200, good)
            // The package is valid, but the expected digest is of other bytes.
            refused(sha512("other".toByteArray()), "checksum differs")
            val empty = tgz("package/README.md" to "no server")
            send(200, empty)
            // The digest matches, but the package holds no server file.
            refused(sha512(empty), "no server")
            send(404, "not found".toByteArray())
            // The error names the HTTP status rather than the checksum, although the body's digest
            // would not match either.
            refused(sha512(good), "404")

        } finally {
            // stop(0) closes the server without waiting for exchanges to finish.
            http.stop(0)
        }
    }
}
