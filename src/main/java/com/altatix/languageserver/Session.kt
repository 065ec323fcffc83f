/*
 * Holds the plain values a language server session is built from and reports: the process to
 * launch, start options (initialization options, settings, extra JSON-RPC methods, an init timeout
 * and a sink for unhandled notifications), and a status with one of three phases plus an optional
 * busy task.
 */
package com.altatix.languageserver

import app.completion.SessionTimeouts
import java.nio.file.Path
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/** The server's process: [command] run in [directory]. */
data class ServerCommand(val command: List<String>, val directory: Path)

/** How a session starts; [onNotification] receives the notifications the connection does not handle itself. */
class SessionOptions(
    val command: ServerCommand,
    val initializationOptions: Any? = null,
    val settings: Map<String, Any?> = emptyMap(),
    val methods: List<JsonRpcMethod> = emptyList(),
    val initTimeout: SessionTimeouts = SessionTimeouts(),
    val onNotification: (String, Any?) -> Unit = { _, _ -> },
)

/** Where a session stands, and whether the server is [busy] with [task]. */
data class SessionStatus(val phase: Phase, val busy: Boolean = false, val task: String? = null) {
    enum class Phase { STARTING, READY, STOPPED }
}
