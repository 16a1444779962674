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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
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
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$HomeScreenKt` {
  /**
   * Each value is held in this object, so it is built once and the same lambda instance is passed
   * on every recomposition. The cast picks the arity the caller's slot expects. This pill has its
   * 56.dp bottom padding applied before the background, so the gap stays outside the rounded
   * shape. The 18/11.dp padding comes after the background, so it sits inside. The alpha byte 0xEE
   * is 238/255, about 93% opaque, so content behind shows faintly.
   */
  internal val `lambda$1592632732`: Function3<AnimatedVisibilityScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1592632732,
          false,
          @Composable { _: AnimatedVisibilityScope ->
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
                  // No content description because the text next to it says the same thing, and
                  // screen readers would otherwise announce it twice.
                  Icon(
                      Icons.Default.ExitToApp,
                      modifier = Modifier.size(16.dp),
                      contentDescription = null,
                      tint = Color.White.copy(alpha = 0.7f),
                  )
                  Text(
                      text = stringResource(R.string.live_press_back_exit),
                      color = Color.White,
                      fontSize = 13.sp,
                  )
              }
          },
      ) as Function3<AnimatedVisibilityScope, Composer, Int, Unit>

  /**
   * Bold with the bright brand colour marks exit as the confirming action. The cancel label below
   * uses Medium weight in secondary colour.
   */
  internal val `lambda$761396885`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          761396885,
          false,
          @Composable { _: RowScope ->
              Text(
                  text = stringResource(R.string.common_exit),
                  color = brandBlueBright,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.Bold,
              )
          },
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$492231507`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          492231507,
          false,
          @Composable { _: RowScope ->
              Text(
                  text = stringResource(R.string.common_cancel),
                  color = textSecondary,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.Medium,
              )
          },
      ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * This icon, title and body fill the icon, title and text slots of the exit confirmation.
   */
  internal val `lambda$1448138831`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1448138831,
      false,
      @Composable {
          Icon(
              Icons.Default.PowerSettingsNew,
              modifier = Modifier.size(34.dp),
              contentDescription = null,
              tint = brandBlueBright,
          )
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$1313556142`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1313556142,
      false,
      @Composable {
          // fillMaxWidth is needed for TextAlign.Center to take effect. Without it, the Text is
          // only as wide as its content and centres nothing.
          Text(
              text = stringResource(R.string.live_exit_title),
              modifier = Modifier.fillMaxWidth(),
              fontSize = 20.sp,
              fontWeight = FontWeight.Bold,
              textAlign = TextAlign.Center,
          )
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$1178973453`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1178973453,
      false,
      @Composable {
          // Same width rule as the title, so wrapped lines of the body stay centred.
          Text(
              text = stringResource(R.string.live_exit_body),
              modifier = Modifier.fillMaxWidth(),
              fontSize = 14.sp,
              textAlign = TextAlign.Center,
          )
      },
  ) as Function2<Composer, Int, Unit>

  /**
   * Confirm and dismiss labels for the save prompt. Only the confirming label gets the brand
   * colour and bold weight.
   */
  internal val `lambda$-276833907`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -276833907,
          false,
          @Composable { _: RowScope ->
              Text(
                  text = stringResource(R.string.common_save),
                  color = brand,
                  fontWeight = FontWeight.Bold,
              )
          },
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1998836593`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1998836593,
          false,
          @Composable { _: RowScope ->
              Text(text = stringResource(R.string.common_discard), color = textSecondary)
          },
      ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Title and body of the save prompt, in primary and secondary text colours so the title reads
   * first.
   */
  internal val `lambda$548481172`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      548481172,
      false,
      @Composable {
          Text(text = stringResource(R.string.live_save_title), color = textPrimary)
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$1834963477`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1834963477,
      false,
      @Composable {
          Text(text = stringResource(R.string.live_save_body), color = textSecondary)
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$905529603`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      905529603,
      false,
      @Composable {
          // The description comes from resources, so accessibility services read it in the device
          // language.
          Icon(
              Icons.Default.Fullscreen,
              modifier = Modifier.size(20.dp),
              contentDescription = stringResource(R.string.cd_fullscreen),
              tint = Color.White,
          )
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$-1790765588`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1790765588,
      false,
      @Composable {
          Icon(
              Icons.Default.Close,
              modifier = Modifier.size(18.dp),
              contentDescription = "Stop",
              tint = Color.White,
          )
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$-34464798`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -34464798,
      false,
      @Composable {
          // Back arrow shown while in fullscreen. Its description names the exit-fullscreen action
          // rather than the arrow.
          Icon(
              Icons.Default.ArrowBack,
              modifier = Modifier.size(22.dp),
              contentDescription = stringResource(R.string.cd_exit_fullscreen),
              tint = Color.White,
          )
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$136477171`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      136477171,
      false,
      @Composable {
          Icon(
              Icons.Default.Close,
              modifier = Modifier.size(16.dp),
              contentDescription = "Close",
              tint = textTertiary,
          )
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$872737787`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      872737787,
      false,
      @Composable {
          // align(Center) on the Text overrides the Box's TopStart alignment for this child only.
          // Later children added to the Box would still start at the top-left.
          Box(
              contentAlignment = Alignment.TopStart,
              modifier = Modifier.fillMaxSize().background(canvas),
          ) {
              Text(
                  text = "Preview \u2014 run on device",
                  modifier = Modifier.align(Alignment.Center),
                  color = textTertiary,
              )
          }
      },
  ) as Function2<Composer, Int, Unit>
}
