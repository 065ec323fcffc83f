package app.completion

import com.altatix.completion.inline.copilot.CopilotRelease
import com.altatix.languagehost.install.InstallProgress
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.Comparator
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Downloads, verifies and installs the Copilot language server under the install root, one
 * directory per release version.
 */
class CopilotInstaller(
  private val installRoot: Path,
  val release: CopilotRelease? = CopilotRelease.forPlatform(),
  private val httpClient: HttpClient = HttpClient
    .newBuilder()
    .followRedirects(HttpClient.Redirect.NORMAL)
    .connectTimeout(Duration.ofSeconds(20))
    .build(),
) {
  private val installMutex = Mutex()

  val serverPath: Path? get() = release?.let { installRoot.resolve(it.version).resolve(EXECUTABLE_NAME) }

  val isInstalled: Boolean get() = serverPath?.let { Files.isRegularFile(it) && Files.isExecutable(it) } ?: false

  /**
   * Make sure the server is installed, downloading it if it is not. Does nothing when it is.
   *
   * [progress] receives the bytes downloaded so far and the total length when it is known.
   */
  suspend fun install(progress: suspend (InstallProgress) -> Unit) {
    val release = release ?: throw EditException(
      501,
      "GitHub Copilot's server has no build for this kind of computer.",
    )
    if (runInterruptible(Dispatchers.IO) { isInstalled }) return
    // One download at a time, and a second caller finds the first caller's server installed
    // rather than downloading it again.
    installMutex.withLock {
      if (runInterruptible(Dispatchers.IO) { isInstalled }) return
      downloadAndInstall(release, progress)
    }
  }

  /**
   * Download the release into a hidden per-attempt directory under [installRoot], verify it, and
   * install the server from it.
   *
   * The attempt's directory is removed afterwards, whether the attempt succeeded or not.
   */
  private suspend fun downloadAndInstall(release: CopilotRelease, progress: suspend (InstallProgress) -> Unit) {
    coroutineScope {
      // Create the install root first; the temporary directory is created inside it.
      runInterruptible(Dispatchers.IO) { Files.createDirectories(installRoot) }
      val request = HttpRequest
        .newBuilder(release.url)
        .timeout(Duration.ofMinutes(30))
        .GET()
        .build()
      val response =
        try {
          httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).await()
        } catch (e: IOException) {
          System.err.println("Copilot install: the download failed: $e")
          throw EditException(
            503,
            "GitHub Copilot could not be downloaded: this machine could not reach the npm registry. " +
              "Check the network and try again.",
          )
        }
      val length = response.headers().firstValueAsLong("content-length")
      // Without a content-length header the total is reported as null.
      val contentLength = if (length.isPresent) length.asLong else null
      val downloaded = AtomicLong()
      val reporter =
        launch {
          // The first report, with 0 bytes, goes out at once, then one every pollInterval until
          // cancelled.
          while (true) {
            progress(InstallProgress(downloaded.get(), contentLength))
            delay(cleaner.pollInterval)
          }
        }
      // The attempt's directory sits inside installRoot so the ATOMIC_MOVE in finalizeInstall
      // stays on one file system, and its leading "." keeps finalizeInstall's sweep of old
      // versions away from other downloads in progress.
      // Until downloadTo has read it, the response body is closed here on every way out.
      val tempRoot =
        try {
          runInterruptible(Dispatchers.IO) { Files.createTempDirectory(installRoot, ".download-") }
        } catch (e: Throwable) {
          response.body().close()
          throw e
        }
      try {
        runInterruptible(Dispatchers.IO) { downloadTo(response, tempRoot, downloaded, release) }
        // Cancelled and waited for before the last report, so that report, with the full byte
        // count, is the final one and no tick can land after it.
        reporter.cancelAndJoin()
        progress(InstallProgress(downloaded.get(), contentLength))
      } finally {
        // Cancelling again covers the failure paths; a second cancel does nothing.
        reporter.cancel()
        response.body().close()
        // NonCancellable lets the cleanup finish even when the install was cancelled. After
        // success the server has been moved out, so only the archive and an empty directory remain
        // here.
        withContext(NonCancellable + Dispatchers.IO) { cleaner.deleteRecursively(tempRoot) }
      }
    }
  }

  /**
   * Read the response into [tempRoot], check it against the published SHA-512 digest, extract the
   * server and install it. [downloaded] counts the bytes read.
   */
  private fun downloadTo(
    response: HttpResponse<InputStream>,
    tempRoot: Path,
    downloaded: AtomicLong,
    release: CopilotRelease,
  ) {
    try {
      response.body().use { input ->
        if (response.statusCode() != 200) {
          throw EditException(
            502,
            "GitHub Copilot could not be downloaded (the npm registry answered ${response.statusCode()}).",
          )
        }
        val archive = tempRoot.resolve("copilot.tgz")
        val digest = MessageDigest.getInstance("SHA-512")
        try {
          // The digest is computed as the bytes are written, so the archive is never read twice to
          // check it. The copy cannot hit an existing file because tempRoot is new.
          Files.copy(DigestInputStream(CountingInputStream(input, downloaded), digest), archive)
        } catch (e: IOException) {
          // Interruption and broken downloads look the same from in here; only an interruption
          // that was really asked for is allowed to be an interruption.
          if (isInterruption(e)) throw e
          throw EditException(
            503,
            "GitHub Copilot stopped arriving part way through its download. Try again.",
          )
        }
        // The whole archive is checked against the digest published for the release.
        val actual = Base64.getEncoder().encodeToString(digest.digest())
        // release.sha512 must be the standard Base64 of the 64-byte digest, which is 88 characters
        // ending in "==".
        if (actual != release.sha512) {
          throw EditException(
            502,
            "The GitHub Copilot that arrived is not the one published (its checksum differs), so it was not kept.",
          )
        }
        val output = Files.createDirectories(tempRoot.resolve(release.version))
        finalizeInstall(release, extractServer(archive, output))
      }
    } catch (e: IOException) {
      // An I/O failure caused by interruption is reported as an interruption.
      if (isInterruption(e)) throw InterruptedException()
      throw e
    }
  }

  /** Move the extracted [server] directory into place unless already installed, and remove other versions. */
  private fun finalizeInstall(release: CopilotRelease, server: Path) {
    val finalDir = installRoot.resolve(release.version)
    // Checked again here: if a usable server is already in place, it is kept and the extracted
    // copy goes away with tempRoot.
    if (!isInstalled) {
      // Clears any partial directory without a usable executable, because the move fails when its
      // target already exists.
      cleaner.deleteRecursively(finalDir)
      Files.move(server, finalDir, StandardCopyOption.ATOMIC_MOVE)
    }

    // Every other version directory is removed; hidden directories such as downloads in
    // progress are left alone.
    Files.list(installRoot).use { entries -> entries.toList() }
      .filter { entry ->
        val isStaging = entry.name.startsWith(".")
        // Plain files in the install root are left alone; only version directories are removed.
        entry != finalDir && !isStaging && Files.isDirectory(entry)
      }
      .forEach { entry -> cleaner.deleteRecursively(entry) }
  }

  /** Extract the server out of the downloaded archive into [output] and return [output]. */
  private fun extractServer(archive: Path, output: Path): Path {
    TarArchiveInputStream(GzipCompressorInputStream(Files.newInputStream(archive).buffered())).use { tar ->
      while (true) {
        // Lets a cancelled install stop between entries of a long archive.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        val entry =
          tar.nextEntry
            ?: throw EditException(
              502,
              "The GitHub Copilot package that arrived has no server in it, so it was not kept.",
            )
        if (entry.isFile && entry.name == COPILOT_SERVER_ENTRY) {
          val destination = output.resolve(EXECUTABLE_NAME)
          // Copies only the current entry's bytes, not the rest of the archive.
          Files.copy(tar, destination)
          // isInstalled requires the file to be executable, so without this the server would be
          // downloaded again on every call.
          Files.setPosixFilePermissions(
            destination,
            PosixFilePermissions.fromString("rwxr-xr-x"),
          )
          return output
        }
      }
    }
  }

  /** Whether [e] comes from the thread being interrupted. */
  private fun isInterruption(e: IOException): Boolean = e.cause is InterruptedException || Thread.currentThread().isInterrupted

  /** Deletes directory trees and supplies the progress reporting interval. */
  private class DirectoryCleaner {
    val pollInterval get() = CopilotInstaller.POLL_INTERVAL

    fun deleteRecursively(path: Path) {
      if (!Files.exists(path)) return
      // Reverse order deletes children before their parent directories, which must be empty to
      // delete.
      Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
    }
  }

  /** Counts the bytes read through it into [byteCount]. */
  private class CountingInputStream(
    stream: InputStream,
    private val byteCount: AtomicLong,
  ) : FilterInputStream(stream) {
    override fun read(): Int {
      val byte = super.read()
      if (byte >= 0) {
        byteCount.incrementAndGet()
      }
      return byte
    }

    override fun read(
      buf: ByteArray,
      off: Int,
      len: Int,
    ): Int {
      val read = super.read(buf, off, len)
      // -1 marks the end of the stream and must not lower the count.
      if (read > 0) {
        byteCount.addAndGet(read.toLong())
      }
      return read
    }
  }

  companion object {
    /** How often the download's progress is reported. */
    private val POLL_INTERVAL = 250.milliseconds
    private val cleaner = DirectoryCleaner()
    private const val EXECUTABLE_NAME = "copilot-language-server"
    private const val COPILOT_SERVER_ENTRY = "package/copilot-language-server"
  }
}
