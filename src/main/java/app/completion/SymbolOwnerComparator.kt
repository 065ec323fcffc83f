/*
 * Puts symbols whose owner exactly equals ownerPrefix ahead of all others; other pairs compare as
 * equal.
 */
package app.completion

import com.altatix.client.response.SymbolResponse

class SymbolOwnerComparator(
        private val ownerPrefix: String
    ) : Comparator<SymbolResponse> {
        /**
         * false sorts before true, so a matching owner against a non-matching one gives -1.
         */
        override fun compare(a: SymbolResponse, b: SymbolResponse): Int =
            compareValues(a.owner != ownerPrefix, b.owner != ownerPrefix)
    }
