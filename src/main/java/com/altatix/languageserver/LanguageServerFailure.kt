/*
 * Sorts failed language server requests into a fixed set of kinds, so callers branch on kind
 * rather than on message text.
 */
package com.altatix.languageserver

/** A language server request that failed, by [kind]; [code] is the JSON-RPC error code of a REMOTE failure. */
class LanguageServerFailure(
    val kind: Kind,
    override val message: String,
    private val code: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    enum class Kind { STALE_DOCUMENT, INVALID_POSITION, TIMEOUT, REMOTE, UNSUPPORTED, LIMIT, STOPPED }

    fun code(): Int? = code
}
