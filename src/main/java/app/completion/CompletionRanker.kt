package app.completion

import com.altatix.completion.match.MatchCase
import java.util.PriorityQueue

/**
 * Orders [CompletionEntry]s:
 *
 *  1. not-deprecated first
 *  2. higher `scoreOf(label)` first
 *  3. lower `priority` first
 *  4. then words before keywords
 *  5. then by `origin`
 *  6. then shorter label first
 *  7. then alphabetical
 *
 * Items whose typed prefix does not fuzzy-match are dropped. When more items
 * remain than the request limit, a bounded heap keeps the best ones by fuzzy
 * [MatchTier] (lower first), exact matches, then sorted position, and the
 * survivors are returned in sorted order. This avoids keeping huge provider
 * lists in full.
 */
internal object CompletionRanker {

    /**
     * item.start is the start offset of the typed prefix, so an item is matched against
     * text[start, end).
     */
    fun rankItems(
        items: List<CompletionEntry>,
        text: String,
        end: Int,
        matchCase: MatchCase,
        scoreOf: (String) -> Int,
        limit: Int
    ): RankResult {
        class RankedItem(
            val item: CompletionEntry,
            val tier: Int,
            val exact: Boolean,
            var rank: Int = 0
        )

        val ranked = ArrayList<RankedItem>(items.size)
        for (item in items) {
            /**
             * A start outside 0..end matches against an empty prefix rather than being dropped
             * here.
             */
            val prefix = if (item.start in 0..end) text.substring(item.start, end) else ""
            /**
             * Items the prefix does not fuzzy-match are skipped entirely.
             */
            val fuzzy = FuzzyMatcher.match(prefix, item.insertText, matchCase) ?: continue
            ranked += RankedItem(item, fuzzy.tier.ordinal, fuzzy.exact)
        }

        val comparator = comparatorFor(scoreOf)
        // A positive result means a is the stronger entry: lower tier, then exact, then earlier
        // sorted rank. The heap's least element is therefore the one evicted.
        fun compareRanked(a: RankedItem, b: RankedItem): Int {
            val tier = b.tier.compareTo(a.tier)
            if (tier != 0) return tier
            val exact = a.exact.compareTo(b.exact)
            if (exact != 0) return exact
            return b.rank.compareTo(a.rank)
        }
        val rankedComparator = Comparator<RankedItem>(::compareRanked)
        ranked.sortWith { a, b -> comparator.compare(a.item, b.item) }
        if (ranked.size <= limit) {
            return RankResult(ranked.mapIndexed { index, r -> IndexedItem(r.item, index) }, truncated = false)
        }
        // PriorityQueue rejects an initial capacity below 1, so a non-positive limit must return
        // before the heap is built.
        if (limit <= 0) return RankResult(emptyList(), truncated = true)

        // Sorted positions are unique, so they break every remaining tie and later restore the
        // sorted order.
        for ((rank, entry) in ranked.withIndex()) entry.rank = rank

        // Min-heap of the best `limit` entries seen so far; its head is the weakest.
        val selected = PriorityQueue<RankedItem>(limit + 1, rankedComparator)
        for (entry in ranked) {
            if (selected.size < limit) {
                selected += entry
            } else if (rankedComparator.compare(entry, selected.peek()) > 0) {
                selected.poll()
                selected += entry
            }
        }

        // Heap iteration order is arbitrary, so survivors are re-sorted by rank.
        val kept = selected.toMutableList()
        if (kept.size > 1) {
            kept.sortWith(compareBy<RankedItem> { it.rank })
        }
        return RankResult(kept.mapIndexed { index, r -> IndexedItem(r.item, index) }, truncated = true)
    }

    class IndexedItem(val item: CompletionEntry, val index: Int)

    class RankResult(val items: List<IndexedItem>, val truncated: Boolean)

    /**
     * false sorts before true, so non-deprecated items and non-keywords come first. The negated
     * score puts higher scores first.
     */
    fun comparatorFor(scoreOf: (String) -> Int): Comparator<CompletionEntry> = compareBy(
        { it.deprecated },
        { -scoreOf(it.label) },
        { it.priority },
        { it.kind == "keyword" },
        { it.origin },
        { it.label.length },
        { it.label }
    )
}
