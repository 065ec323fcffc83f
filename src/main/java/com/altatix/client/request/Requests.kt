/*
 * Declares the typed requests that Engine.call builds from each JSON request tree with the shared
 * mapper, which fills left-out fields from their Kotlin defaults. Each request bound to a file
 * carries a BufferSync, either the full text or the changes from version base to version, so the
 * engine can match its copy of the file to the editor's before answering.
 */
package com.altatix.client.request

/** The editor's buffer: its full [text], or the [changes] that turn version [base] into [version]. */
data class BufferSync(
    val file: String,
    val owner: String,
    val version: Int,
    val base: Int = 0,
    val text: String? = null,
    val length: Int,
    val changes: List<BufferChange> = emptyList(),
)

/** Replaces [from] until [to] with [insert]. */
data class BufferChange(val from: Int, val to: Int, val insert: String)

data class CompletionRequest(
    val buffer: BufferSync,
    val offset: Int,
    val tier: String,
    val trigger: String? = null,
    val again: Boolean = false,
    val matchCase: String? = null,
)

data class CompletionResolveRequest(val file: String, val id: String)

data class CompletionChosenRequest(val context: String, val label: String)

data class SignatureRequest(
    val buffer: BufferSync,
    val offset: Int,
    val trigger: String? = null,
    val showing: Boolean = false,
)

data class HoverRequest(val buffer: BufferSync, val offset: Int)

data class HighlightRequest(val buffer: BufferSync, val offset: Int)

data class InlayHintRequest(val buffer: BufferSync, val from: Int, val to: Int, val kinds: List<String>)

data class InlineSuggestRequest(
    val buffer: BufferSync,
    val offset: Int,
    val invoked: Boolean = false,
    val tabSize: Int = 4,
    val insertSpaces: Boolean = true,
)

data class InlineOutcomeRequest(val id: String, val outcome: String, val length: Int = 0)
