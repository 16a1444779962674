/*
 * Orders map entries by their PlaybackPos value's updatedAt, smallest first, ignoring keys
 * entirely; equal updatedAt values compare as zero.
 */
package com.bravebex.livepro.data

import kotlin.comparisons.compareValues

class PlaybackPosUpdatedAtComparator : Comparator<Map.Entry<String, PlaybackPos>> {
    override fun compare(a: Map.Entry<String, PlaybackPos>, b: Map.Entry<String, PlaybackPos>): Int =
        compareValues(a.value.updatedAt, b.value.updatedAt)
}
