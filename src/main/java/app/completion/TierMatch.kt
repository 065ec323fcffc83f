/*
 * Value type pairing a match tier and an exactness flag with an array of offset pairs; equality
 * and hashing compare array contents, and toString shows each pair as a half-open range.
 */
package app.completion

import com.altatix.completion.match.MatchTier

class TierMatch(
    val tier: MatchTier,
    val exact: Boolean,
    private val ranges: IntArray,
) {
    override fun equals(other: Any?) =
        other is TierMatch && tier == other.tier && exact == other.exact &&
            ranges.contentEquals(other.ranges)

    override fun hashCode() = 31 * (31 * tier.hashCode() + exact.hashCode()) + ranges.contentHashCode()

    override fun toString(): String =
        "$tier" + (if (exact) "" else "~") + ranges.asList().chunked(2).joinToString(
            separator = "", prefix = " ",
        ) { "[${it[0]},${it[1]})" }
}
