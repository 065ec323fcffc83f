package com.altatix.completion.inline

/**
 * One inline completion: [text] spanning the offsets [from] to [to]. [id] identifies the
 * suggestion to the provider that made it.
 */
data class InlineSuggestion(
    val id: String,
    val text: String,
    val from: Int,
    val to: Int,
)
