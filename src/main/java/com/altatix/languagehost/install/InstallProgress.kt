package com.altatix.languagehost.install

/** [bytes] downloaded so far of [total], when it is known. */
data class InstallProgress(val bytes: Long, val total: Long?)
