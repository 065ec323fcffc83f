package com.altatix.completion.inline.copilot

/** What the plugin knows about the Copilot server, with an optional [message] to show. */
data class CopilotStatus(
    val state: CopilotState,
    /** The signed-in account, when one is. */
    val user: String? = null,
    val message: String? = null,
    /** An operation is in progress. */
    val busy: Boolean = false,
)
