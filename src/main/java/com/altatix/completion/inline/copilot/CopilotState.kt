package com.altatix.completion.inline.copilot

/** Where the integration stands. */
enum class CopilotState(
    /** Lowercase token for this state. */
    val id: String,
) {
    /** The host platform has no build. */
    UNSUPPORTED("unsupported"),

    /** Supported, but not installed. */
    NOT_INSTALLED("not-installed"),

    /** The server is not running. */
    STOPPED("stopped"),

    /** A start is in flight. */
    STARTING("starting"),

    /** The server is running and ready. */
    READY("ready"),

    /** No one is signed in. */
    SIGNED_OUT("signed-out"),

    /** Signed in, but without access to Copilot. */
    NO_ACCESS("no-access"),

    /** Running, with a problem worth showing. */
    WARNING("warning"),

    /** The server failed. */
    FAILED("failed"),
}
