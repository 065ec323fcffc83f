/*
 * Orders inlay hint items by ascending offset; equal offsets compare as zero.
 */
package app.completion

import com.altatix.client.response.InlayHintItemResponse

class InlayHintOffsetComparator : Comparator<InlayHintItemResponse> {
        override fun compare(a: InlayHintItemResponse, b: InlayHintItemResponse): Int = compareValues(a.offset, b.offset)
    }
