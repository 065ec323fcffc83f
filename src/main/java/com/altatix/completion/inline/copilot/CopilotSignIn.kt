package com.altatix.completion.inline.copilot

/** Where a Copilot sign-in stands. */
data class CopilotSignIn(
    val user: String? = null,
    /** The code to enter at [verificationUri]. */
    val userCode: String? = null,
    val verificationUri: String? = null,
)
