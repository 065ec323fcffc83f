package com.altatix.completion.language

/** Where to put an auto-import and the line to insert. */
data class ImportEdit(val offset: Int, val text: String)
