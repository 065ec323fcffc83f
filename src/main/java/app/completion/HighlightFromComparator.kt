/*
 * Orders highlight responses by ascending from value; compareValues places a null before any
 * value.
 */
package app.completion

import com.altatix.client.response.HighlightUseResponse

class HighlightFromComparator : Comparator<HighlightUseResponse> {
        override fun compare(a: HighlightUseResponse, b: HighlightUseResponse): Int = compareValues(a.from, b.from)
    }
