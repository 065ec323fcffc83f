package com.altatix.completion.match

/**
 * Case-handling mode for matching, resolved by name via [fromName].
 */
enum class MatchCase {
    FIRST,

    ALL,

    NONE;

    /**
     * Matching ignores case, so null, unknown or blank names all resolve to FIRST.
     */
    companion object {
        /** The case mode named [name], ignoring case; anything else falls back to [FIRST]. */
        fun fromName(name: String?): MatchCase =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: FIRST
    }
}
