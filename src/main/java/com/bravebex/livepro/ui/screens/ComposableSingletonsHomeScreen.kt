/*
 * Holds one object of ready-made composable lambdas, each a fixed piece of UI that callers pass
 * into slots. They supply a back-to-exit hint, the icon, title, body and button labels of an exit
 * confirmation dialog and a save-or-discard dialog, icons for fullscreen, stop, exit-fullscreen
 * and close controls, and a placeholder box. No state is shared: each lambda reads only string
 * resources and theme colors when it is composed. The receiver type decides where each can be
 * used: AnimatedVisibilityScope content must go inside AnimatedVisibility, and RowScope content
 * fits Row-based slots such as button content.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravebex.livepro.R
import com.bravebex.livepro.ui.theme.brand
import com.bravebex.livepro.ui.theme.brandBlueBright
import com.bravebex.livepro.ui.theme.canvas
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary
import com.bravebex.livepro.ui.theme.textTertiary

/** Shared composable lambdas used by the home screen. */
internal object ComposableSingletonsHomeScreen {
  /**
   * Each value is held in this object, so it is built once and the same lambda instance is passed
   * on every recomposition. This pill has its
   * 56.dp bottom padding applied before the background, so the gap stays outside the rounded
   * shape. The 18/11.dp padding comes after the background, so it sits inside. The alpha byte 0xEE
   * is 238/255, about 93% opaque, so content behind shows faintly.
   */
  val pressBackToExitHint: @Composable AnimatedVisibilityScope.() -> Unit = {
              Row(
                  modifier = Modifier
                      .padding(bottom = 56.dp)
                      .background(
                      Color(0xEE1A1F30),
                      RoundedCornerShape(12.dp)
                  )
                      .padding(horizontal = 18.dp, vertical = 11.dp),
                  horizontalArrangement = Arrangement.spacedBy(8.dp),
                  verticalAlignment = Alignment.CenterVertically,
              ) {
                  // The icon has a null contentDescription because the text beside it already
                  // carries the message for accessibility. Its 0.7 alpha tint makes it dimmer than
                  // the fully white text.
                  Icon(
                      Icons.Default.ExitToApp,
                      modifier = Modifier.size(16.dp),
                      contentDescription = null,
                      tint = Color.White.copy(alpha = 0.7f),
                  )
                  // The hint text is full white at 13.sp, so it stays readable against the
                  // near-opaque dark pill.
                  Text(
                      text = stringResource(R.string.live_press_back_exit),
                      color = Color.White,
                      fontSize = 13.sp,
                  )
              }
          }

  /**
   * Bold brandBlueBright marks exit as the emphasized choice, against cancelLabel's Medium weight
   * in textSecondary. Both use 15.sp so the two buttons keep the same text size.
   */
  val exitLabel: @Composable RowScope.() -> Unit = {
              Text(
                  text = stringResource(R.string.common_exit),
                  color = brandBlueBright,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.Bold,
              )
          }

  /**
   * The RowScope receiver restricts this label to Row-scoped slots, the same as exitLabel.
   */
  val cancelLabel: @Composable RowScope.() -> Unit = {
              Text(
                  text = stringResource(R.string.common_cancel),
                  color = textSecondary,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.Medium,
              )
          }

  /**
   * The icon is decorative, so it has no contentDescription, because the title below states the
   * dialog's purpose.
   */
  val exitDialogIcon: @Composable () -> Unit = {
          Icon(
              Icons.Default.PowerSettingsNew,
              modifier = Modifier.size(34.dp),
              contentDescription = null,
              tint = brandBlueBright,
          )
      }

  /**
   * fillMaxWidth lets TextAlign.Center act: a Text that only wraps its content has no spare width
   * to center within.
   */
  val exitDialogTitle: @Composable () -> Unit = {
          Text(
              text = stringResource(R.string.live_exit_title),
              modifier = Modifier.fillMaxWidth(),
              fontSize = 20.sp,
              fontWeight = FontWeight.Bold,
              textAlign = TextAlign.Center,
          )
      }

  /**
   * The body uses the same full-width centering as the title at a smaller 14.sp, so multi-line
   * text stays centered under it.
   */
  val exitDialogText: @Composable () -> Unit = {
          Text(
              text = stringResource(R.string.live_exit_body),
              modifier = Modifier.fillMaxWidth(),
              fontSize = 14.sp,
              textAlign = TextAlign.Center,
          )
      }

  /**
   * No fontSize is set here, so the size comes from the surrounding text style instead of the
   * 15.sp used by the exit dialog labels.
   */
  val saveLabel: @Composable RowScope.() -> Unit = {
              Text(
                  text = stringResource(R.string.common_save),
                  color = brand,
                  fontWeight = FontWeight.Bold,
              )
          }

  /**
   * Discard uses textSecondary without bold, so it looks weaker than saveLabel's bold brand color.
   */
  val discardLabel: @Composable RowScope.() -> Unit = {
              Text(text = stringResource(R.string.common_discard), color = textSecondary)
          }

  /**
   * The color is set explicitly rather than taken from the dialog's default content color.
   */
  val saveDialogTitle: @Composable () -> Unit = {
          Text(text = stringResource(R.string.live_save_title), color = textPrimary)
      }

  val saveDialogText: @Composable () -> Unit = {
          Text(text = stringResource(R.string.live_save_body), color = textSecondary)
      }

  /**
   * This icon gets a localized contentDescription because it is the only content of its control,
   * so screen readers need a label.
   */
  val fullscreenIcon: @Composable () -> Unit = {
          Icon(
              Icons.Default.Fullscreen,
              modifier = Modifier.size(20.dp),
              contentDescription = stringResource(R.string.cd_fullscreen),
              tint = Color.White,
          )
      }

  /**
   * The Close glyph stands for stop here at 18.dp, with a fixed "Stop" description instead of a
   * string resource.
   */
  val stopIcon: @Composable () -> Unit = {
          Icon(
              Icons.Default.Close,
              modifier = Modifier.size(18.dp),
              contentDescription = "Stop",
              tint = Color.White,
          )
      }

  /**
   * ArrowBack at 22.dp is the largest of these icons, for leaving fullscreen.
   */
  val exitFullscreenIcon: @Composable () -> Unit = {
          Icon(
              Icons.Default.ArrowBack,
              modifier = Modifier.size(22.dp),
              contentDescription = stringResource(R.string.cd_exit_fullscreen),
              tint = Color.White,
          )
      }

  /**
   * textTertiary keeps this 16.dp close control muted next to the white icons above.
   */
  val closeIcon: @Composable () -> Unit = {
          Icon(
              Icons.Default.Close,
              modifier = Modifier.size(16.dp),
              contentDescription = "Close",
              tint = textTertiary,
          )
      }

  /**
   * The Box fills its slot with the canvas color. Its TopStart alignment is the default for
   * children, and the Text below overrides it for itself.
   */
  val previewPlaceholder: @Composable () -> Unit = {
          Box(
              contentAlignment = Alignment.TopStart,
              modifier = Modifier.fillMaxSize().background(canvas),
          ) {
              // Modifier.align from the Box scope centers only this Text. The escape in the string
              // renders as an em dash.
              Text(
                  text = "Preview \u2014 run on device",
                  modifier = Modifier.align(Alignment.Center),
                  color = textTertiary,
              )
          }
      }
}
