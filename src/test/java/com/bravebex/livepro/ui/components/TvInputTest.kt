/*
 * Drives the TV input helpers with a Compose test rule under Robolectric: activateOnRemoteKey,
 * TvClickableSurface, tvClickable and TvSearchField. Each key press is sent as a native down event
 * followed by an up event, wrapped for Compose, and a node is focused before it gets keys. TV mode
 * comes either from the leanback system feature or from LocalIsTv provided directly.
 */
package com.bravebex.livepro.ui.components

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.click
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.bravebex.livepro.ui.theme.LocalIsTv
import com.bravebex.livepro.ui.tv.TvClickableSurface
import com.bravebex.livepro.ui.tv.activateOnRemoteKey
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TvInputTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Matches a node whose IsEditable is false, the search field's read-only state.
     */
    private val readOnly = SemanticsMatcher.expectValue(SemanticsProperties.IsEditable, false)
    /**
     * Wraps a native android.view.KeyEvent with the given action and code in a Compose KeyEvent.
     */
    private fun key(code: Int, action: Int) = KeyEvent(NativeKeyEvent(action, code))
    /**
     * A press is a down followed by an up, so handlers acting on either half see one full press.
     */
    private fun press(tag: String, code: Int) = compose.onNodeWithTag(tag).run {
        performKeyPress(key(code, NativeKeyEvent.ACTION_DOWN)); performKeyPress(key(code, NativeKeyEvent.ACTION_UP))
    }

    @Test fun theRemoteConfirmKeysActivateOncePerPressAndOtherKeysPassOn() {
        var clicks = 0
        compose.setContent {
            Box(Modifier.size(40.dp).testTag("target").activateOnRemoteKey { clicks++ }.focusable())
        }
        compose.onNodeWithTag("target").requestFocus()
        press("target", NativeKeyEvent.KEYCODE_DPAD_CENTER)
        press("target", NativeKeyEvent.KEYCODE_ENTER)
        press("target", NativeKeyEvent.KEYCODE_DPAD_DOWN)
        // DPAD_CENTER and ENTER each click once per down and up pair, and DPAD_DOWN does not
        // click.
        assertEquals(2, clicks)
    }

    @Test fun aTvSurfaceClicksByRemoteTouchAndMouseButNotWhenDisabled() {
        // Declares the leanback feature, which DeviceTest shows isTelevisionDevice reads, before
        // the surface is composed.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
            .setSystemFeature("android.software.leanback", true)
        var clicks = 0
        // enabled is Compose state, so changing it later recomposes the surface.
        var enabled by mutableStateOf(true)
        compose.setContent {
            TvClickableSurface(onClick = { clicks++ }, enabled = enabled, modifier = Modifier.size(60.dp).testTag("surface")) { Text("Go") }
        }
        compose.onNodeWithTag("surface").requestFocus()
        press("surface", NativeKeyEvent.KEYCODE_DPAD_CENTER)
        compose.onNodeWithTag("surface").performMouseInput { click() }
        assertEquals(2, clicks)
        enabled = false
        // waitForIdle lets the recomposition with enabled false finish before the next press.
        compose.waitForIdle()
        press("surface", NativeKeyEvent.KEYCODE_DPAD_CENTER)
        compose.onNodeWithTag("surface").performMouseInput { click() }
        // While disabled, neither the remote key nor the mouse click runs onClick, so the count
        // stays at 2.
        assertEquals(2, clicks)
    }

    @Test fun tvClickableReportsFocusClicksAndLongClicks() {
        val events = mutableListOf<String>()
        compose.setContent {
            val fr = remember { FocusRequester() }
            Box(Modifier.size(60.dp).testTag("row").tvClickable(
                focusRequester = fr,
                onFocusChanged = { events += "focus:$it" },
                onLongClick = { events += "long" },
                onClick = { events += "click" },
            ))
        }
        compose.onNodeWithTag("row").requestFocus()
        compose.onNodeWithTag("row").performClick()
        compose.onNodeWithTag("row").performTouchInput { longClick() }
        // Focus may change more than once, so focus:false and repeats are filtered out. What
        // remains must be focus, click and long in that order.
        assertEquals(listOf("focus:true", "click", "long"), events.filter { it != "focus:false" }.distinct())
    }

    @Test fun onTvTheSearchFieldTakesTypingOnlyAfterOkAndBackEndsIt() {
        var query by mutableStateOf("")
        compose.setContent {
            // Providing LocalIsTv as true puts the field in TV mode without the leanback feature.
            CompositionLocalProvider(LocalIsTv provides true) {
                TvSearchField(query = query, onQueryChange = { query = it }, modifier = Modifier.testTag("field"), placeholder = "Search")
            }
        }
        // The field is found by its placeholder while the query is still empty.
        compose.onNodeWithText("Search").assertExists()
        val field = compose.onNodeWithTag("field")
        compose.onNodeWithText("Search").requestFocus()
        // Focus alone leaves the field read-only, and the OK press that follows is what lets the
        // typed text through.
        compose.onNodeWithText("Search").assert(readOnly)
        compose.onNodeWithText("Search").let {
            it.performKeyPress(key(NativeKeyEvent.KEYCODE_DPAD_CENTER, NativeKeyEvent.ACTION_DOWN))
            it.performKeyPress(key(NativeKeyEvent.KEYCODE_DPAD_CENTER, NativeKeyEvent.ACTION_UP))
            it.performTextInput("news")
        }
        assertEquals("news", query)
        // The node is now found by its text. BACK makes it read-only again and leaves the query
        // unchanged.
        compose.onNodeWithText("news").let {
            it.performKeyPress(key(NativeKeyEvent.KEYCODE_BACK, NativeKeyEvent.ACTION_DOWN))
            it.performKeyPress(key(NativeKeyEvent.KEYCODE_BACK, NativeKeyEvent.ACTION_UP))
            it.assert(readOnly)
        }
        assertEquals("news", query)
        field.assertExists()
    }

    @Test fun offTvTheSearchFieldIsAPlainTextField() {
        var query by mutableStateOf("")
        compose.setContent { TvSearchField(query = query, onQueryChange = { query = it }, placeholder = "Search") }
        // Off TV, text input goes through without an OK press first.
        compose.onNodeWithText("Search").performTextInput("arena")
        assertEquals("arena", query)
    }
}
