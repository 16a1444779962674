/*
 * Draws one row of a lazy list of bouquets for a given channel. The row shows the bouquet's glyph,
 * its name and a check that is set when the channel already belongs to that bouquet. Tapping the
 * row passes the bouquet to onToggle.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravebex.livepro.data.Bouquet
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.surfaceHigh
import com.bravebex.livepro.ui.theme.textPrimary

private class BouquetItemContent(
    private val items: List<Bouquet>,
    private val onToggle: (Bouquet) -> Unit,
    private val channel: Channel
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val b = items[index]
        // Membership is matched by id, not by object equality: a bouquet holding channels with ids
        // 3 and 7 counts as containing any channel whose id is 7.
        val inIt = b.channels.any { it.id == channel.id }
        Row(
            Modifier.fillMaxWidth()
                .tvClickable(shape = RoundedCornerShape(12.dp)) { onToggle(b) }
                .background(surfaceHigh.copy(alpha = .4f), RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Bouquet icon, with the name's first letter as fallback.
            Box(Modifier.size(34.dp).background(surfaceHigh, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center) {
                // firstOrNull yields null when the name is empty.
                BouquetGlyph(b.icon, 20.dp, initialFallback = b.name.firstOrNull(),
                    fontSize = 17.sp)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name all the width left over, so a long name is cut to one
            // ellipsized line and the check stays at the right edge.
            Text(b.name, color = textPrimary, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1, modifier = Modifier.weight(1f))
            // inIt is worked out on each composition, so the check changes only when the row
            // recomposes with updated bouquet channels.
            MembershipCheck(inIt)
        }
    }
}
