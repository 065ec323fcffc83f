package com.altatix.completion.source

/**
 * A tier of completion content.
 *
 * @property id string identifier, looked up by [fromId]
 */
enum class Tier(val id: String) {
    INSTANT("instant"),
    SERVER("server");

    /**
     * Lookup is exact and case-sensitive, so "Instant" returns null.
     */
    companion object {
        /** The tier with [id], or `null` when unrecognized. */
        fun fromId(value: String): Tier? = entries.firstOrNull { it.id == value }
    }
}
