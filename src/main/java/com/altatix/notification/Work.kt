package com.altatix.notification

/** A piece of work shown to the user while it runs. */
data class Work(val id: String, val title: String)
