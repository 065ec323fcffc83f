package com.altatix.completion.match

/**
 * Which matching strategy a match came from.
 */
internal enum class MatchTier {
    EXACT,

    PREFIX,

    HUMPS,

    WORD,

    SCATTERED;
}
