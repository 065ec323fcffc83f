/*
 * Data shapes the engine returns for completion, completion resolve, signature help, hover,
 * highlights, inlay hints, folder symbols and inline suggestions, plus the inline service's status
 * and sign-in answers. Most answers carry a status string; the callers shown see "ok",
 * "unavailable" and "resync". Lists default to empty and optional fields to null, so an answer can
 * carry its status alone. Inline suggestion offsets are positions in the text of the request's
 * buffer.
 */
package com.altatix.client.response

import com.altatix.client.request.BufferChange

/**
 * slot names the context the items were ranked for; the caller shown gets "kotlin:name". Sending
 * it back with a chosen label records that choice, so the label ranks higher in later answers.
 */
data class CompletionResponse(
    val status: String,
    val version: Int? = null,
    val start: Int? = null,
    val items: List<CompletionItemResponse> = emptyList(),
    val incomplete: Boolean = false,
    val title: String? = null,
    val server: CompletionServerResponse? = null,
    val triggers: List<String> = emptyList(),
    val slot: String? = null,
)

data class CompletionItemResponse(
    val id: String,
    val label: String,
    val filter: String,
    val sort: String?,
    val documentation: String?,
    val detail: String?,
    val insert: String?,
    val source: String,
    val rank: Int,
    val preselect: Boolean,
    val deprecated: Boolean,
    val start: Int,
    val snippet: String,
    val slots: List<CompletionSlotResponse>,
    val edits: List<BufferChange>,
    val commitOnly: Boolean,
    val command: String?,
    val kind: String? = null,
    val type: String? = null,
    val description: String? = null,
)

data class CompletionSlotResponse(val from: Int, val to: Int)

data class CompletionServerResponse(val status: String, val message: String? = null)

data class CompletionResolveResponse(
    val detail: String? = null,
    val documentation: String? = null,
    val textEdits: List<BufferChange> = emptyList(),
    val location: CompletionPlaceResponse? = null,
)

data class CompletionPlaceResponse(val file: String, val line: Int)

data class SignatureResponse(
    val status: String,
    val signatures: List<SignatureItemResponse> = emptyList(),
    val active: Int = 0,
    val source: String? = null,
    val triggers: List<String> = emptyList(),
)

data class SignatureItemResponse(
    val label: String,
    val parameters: List<SignatureParameterResponse>,
    val activeParameter: Int? = null,
    val documentation: String? = null,
)

data class SignatureParameterResponse(val from: Int, val to: Int, val documentation: String? = null)

data class HoverResponse(
    val status: String,
    val text: String? = null,
    val from: Int? = null,
    val to: Int? = null,
    val place: CompletionPlaceResponse? = null,
    val source: String? = null,
)

data class HighlightResponse(
    val status: String,
    val highlights: List<HighlightUseResponse> = emptyList(),
    val source: String? = null,
)

data class HighlightUseResponse(val from: Int, val to: Int, val kind: String)

data class InlayHintResponse(
    val status: String,
    val hints: List<InlayHintItemResponse> = emptyList(),
    val source: String? = null,
)

data class InlayHintItemResponse(
    val offset: Int,
    val text: String,
    val kind: String,
    val paddingLeft: Boolean,
    val paddingRight: Boolean,
    val tooltip: String? = null,
)

/** A symbol of the open folder; [startLine] counts from 1 and [signature] is its declaration line. */
data class SymbolResponse(
    val name: String,
    val kind: String,
    val owner: String,
    val signature: String,
    val file: String,
    val startLine: Int,
    val language: String,
    val callable: Boolean,
)

/**
 * version echoes the buffer version the answer was computed for. It is set even when status is
 * "unavailable" and suggestions stays empty.
 */
data class InlineSuggestResponse(
    val status: String,
    val version: Int? = null,
    val suggestions: List<InlineSuggestionResponse> = emptyList(),
)

/**
 * from and to bound the text the suggestion replaces. At a caret with nothing to replace, both
 * equal the caret offset: for example, both are text.length when the caret is at the end of the
 * buffer.
 */
data class InlineSuggestionResponse(val id: String, val text: String, val from: Int, val to: Int)

/**
 * state takes values such as "stopped", "not-installed", "signed-out" and "ready"; user stays null
 * unless someone is signed in.
 */
data class InlineStatusResponse(
    val status: String,
    val state: String,
    val user: String? = null,
    val message: String? = null,
    val version: String? = null,
    val counts: InlineCountsResponse,
)

data class InlineCountsResponse(val shown: Int, val accepted: Int, val partial: Int, val dropped: Int)

/**
 * A first sign-in fills userCode and verificationUri for the device flow and leaves user null; a
 * sign-in while already signed in sets only user.
 */
data class InlineSignInResponse(
    val user: String? = null,
    val userCode: String? = null,
    val verificationUri: String? = null,
)
