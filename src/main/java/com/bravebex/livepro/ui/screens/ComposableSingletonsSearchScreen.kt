/*
 * Holds fixed composable lambdas for the search screen: back and clear icons for its top bar, plus
 * LazyColumn item content (section dividers, a row showing indexing is still running, and a bottom
 * gap). Each is a val built once with the object, so callers pass the same lambda instance on
 * every recomposition.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravebex.livepro.R
import com.bravebex.livepro.ui.theme.brand
import com.bravebex.livepro.ui.theme.textSecondary
import com.bravebex.livepro.ui.theme.textTertiary

object ComposableSingletonsSearchScreen {
  /**
   * Back icon is drawn at 20dp in the secondary text tint, with its content description read from
   * the shared back string for screen readers.
   */
  val backIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = stringResource(id = R.string.common_back), modifier = Modifier.size(20.dp), tint = textSecondary) }
  /**
   * The clear icon is 18dp, slightly smaller than the back icon, and uses the tertiary tint.
   */
  val clearIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = stringResource(id = R.string.search_clear), modifier = Modifier.size(18.dp), tint = textTertiary) }
  /**
   * Same content as moviesSectionDivider but a separate instance; both draw only a divider.
   */
  val liveSectionDivider: @Composable LazyItemScope.() -> Unit = { RowDivider() }
  /**
   * Item shown while indexing continues: a 14dp spinner with a 2dp brand-colored stroke beside a
   * 12sp label, 10dp apart and vertically centered.
   */
  val stillIndexingRow: @Composable LazyItemScope.() -> Unit = { Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      CircularProgressIndicator(modifier = Modifier.size(14.dp), color = brand, strokeWidth = 2.dp)
      Text(text = stringResource(id = R.string.search_still_indexing), color = textTertiary, fontSize = 12.sp)
    } }
  /**
   * Trailing item that leaves 24dp of empty space below the final row.
   */
  val bottomGap: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(24.dp)) }
  val moviesSectionDivider: @Composable LazyItemScope.() -> Unit = { RowDivider() }
}
