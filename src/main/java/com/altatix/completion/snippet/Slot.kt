package com.altatix.completion.snippet

/** A ([from], [to]) range inside a snippet's text. */
data class Slot(val from: Int, val to: Int)
