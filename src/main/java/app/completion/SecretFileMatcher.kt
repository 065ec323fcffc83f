package app.completion

/**
 * Flags well-known secret-bearing file paths. Path-segment based — the last segment is the
 * file name: matches `.env*`, private-key basenames (`id_rsa`, `id_ed25519`, …),
 * key/keystore extensions (`.pem`/`.key`/`.p12`/`.pfx`/`.keystore`/`.jks`), and any file
 * inside a `secrets/` directory.
 *
 * Returns false for a degenerate path with no file-name segment.
 */
object SecretFileMatcher {

    /** Basenames that flag a secret file (matched as a prefix of the file name). */
    private val SECRET_FILE_NAMES: List<String> = listOf(".env", "id_rsa", "id_ed25519", "id_ecdsa", "id_dsa")

    /** Extensions that flag a secret/key/keystore file. */
    private val SECRET_EXTENSIONS: List<String> = listOf(".pem", ".key", ".p12", ".pfx", ".keystore", ".jks")

    /**
     * Whether [path] names a well-known secret file. A path is flagged when its last path
     * segment starts with one of [SECRET_FILE_NAMES], ends with one of [SECRET_EXTENSIONS],
     * or when any directory segment is `secrets` (case-insensitive).
     */
    fun isSecretPath(path: String): Boolean {
        // Empty segments are dropped, so a leading, trailing or doubled slash still leaves the
        // real file name last: "a//b/" gives "b".
        val segments = path.split('/').filter { it.isNotEmpty() }
        val fileName = segments.lastOrNull() ?: return false
        val lower = fileName.lowercase()
        // This is a prefix match, so ".env.local" and "id_rsa.pub" are flagged as well.
        if (SECRET_FILE_NAMES.any { lower.startsWith(it) }) return true
        if (SECRET_EXTENSIONS.any { lower.endsWith(it) }) return true
        // Only directory segments are checked here, so a plain file named "secrets" is not flagged
        // by this rule.
        return segments.dropLast(1).any { it.equals("secrets", ignoreCase = true) }
    }
}
