package com.altatix.completion.match

/**
 * Which matching strategy a match came from.
 */
enum class MatchTier {
    EXACT,

    PREFIX,

    HUMPS,

    WORD,

    SCATTERED;
}
