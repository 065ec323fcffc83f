/*
 * Describes caches: a CacheReport row per cache, and a disk policy's entry lifetime.
 */
package com.altatix.cache

import java.time.Duration

data class CacheReport(
    val name: String,
    val kind: String,
    val entries: Int,
    val bytes: Long,
    val scopes: Int,
    val detail: String,
)

/** Entries older than [ttl] are dropped. */
data class DiskPolicy(val ttl: Duration)
