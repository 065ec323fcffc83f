package com.altatix.completion.inline

import app.completion.Document

/**
 * The place a completion is asked for: the file as it stands ([buffer]), the caret [offset], and
 * whether the request was explicitly [invoked]. The tab geometry ([tabSize], [insertSpaces]) is
 * passed along with it.
 */
data class InlinePlace(
    val path: String,
    val uri: String,
    val buffer: Document,
    val offset: Int,
    val invoked: Boolean,
    val tabSize: Int,
    val insertSpaces: Boolean,
)
