/*
 * Draws a rounded single-line text field for both TV and touch devices, plus a search variant that
 * wraps it. On TV a local editing flag gates input: the field starts read-only, a key-up of OK or
 * Enter turns editing on and opens the soft keyboard, and Back, any keyboard action or loss of
 * focus turns it off again. Off TV, typing is always on. While not typing, the decoration box
 * draws the value itself, because the field's own text is painted transparent. Focus state drives
 * the border and the icon tint.
 */
package com.bravebex.livepro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import com.bravebex.livepro.R
import com.bravebex.livepro.ui.theme.BrandBlue
import com.bravebex.livepro.ui.theme.Dimens
import com.bravebex.livepro.ui.theme.FocusRing
import com.bravebex.livepro.ui.theme.SurfaceElevated
import com.bravebex.livepro.ui.theme.TextPrimary
import com.bravebex.livepro.ui.theme.TextTertiary
import kotlinx.coroutines.launch
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.TextUnit
import com.bravebex.livepro.ui.theme.LocalIsTv
import kotlinx.coroutines.delay

/**
 * Champ texte arrondi avec icône (loupe ou autre) + placeholder.
 * Sur TV, la saisie ne démarre qu'après un appui sur OK / Entrée.
 */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    leadingIcon: ImageVector? = null,
    isPassword: Boolean = false,
    imeAction: ImeAction = ImeAction.Done,
    textSize: TextUnit = 14.sp,
    autoFocus: Boolean = false,
) {
    // Only gates input on TV. It is set true by an OK or Enter key-up and reset to false by a Back
    // key-up, by every keyboard action (Done, Search, Go, Next, Send) or by losing focus.
    var editing by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val isTvContext = LocalIsTv.current
    // Hors TV la saisie est toujours active ; sur TV seulement en mode édition
    val typing = editing || !isTvContext

    // Keyed on Unit, so it runs once when the field enters composition; turning autoFocus on later
    // does not request focus. The 100 ms delay lets the focus requester attach first, and
    // runCatching drops any exception requestFocus throws.
    LaunchedEffect(Unit) {
        if (autoFocus) {
            delay(100)
            runCatching { focusRequester.requestFocus() }
        }
    }

    // Updated from onFocusChanged. It adds the 2 dp FocusRing border and feeds the icon tint.
    var focused by remember { mutableStateOf(false) }

    Row(
        modifier = modifier
            .clip(Dimens.shapeMd)
            .background(SurfaceElevated)
            .then(
                if (focused) Modifier.border(2.dp, FocusRing, Dimens.shapeMd)
                else Modifier,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            // The tint has three states: BrandBlue when focused and typing, FocusRing when focused
            // but read-only, and TextTertiary when unfocused.
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(18.dp),
                tint = if (focused && typing) BrandBlue else if (focused) FocusRing else TextTertiary,
            )
            // The icon's 12 dp start padding plus this 8 dp gap sets the text inset; with no icon,
            // a plain 12 dp spacer is used instead.
            Spacer(Modifier.width(8.dp))
        } else Spacer(Modifier.width(12.dp))
        // When not typing, changes go to a remembered no-op lambda, so no keystroke reaches the
        // caller even if the field receives one. Password masking through
        // PasswordVisualTransformation applies only while typing.
        BasicTextField(
            value = value,
            onValueChange = if (typing) onValueChange else remember { { _: String -> } },
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp, top = 11.dp, bottom = 11.dp)
                .focusRequester(focusRequester)
                .onFocusChanged {
                    // Leaving the field while editing ends editing and hides the keyboard. Coming
                    // back therefore needs another OK press before typing resumes.
                    focused = it.isFocused
                    if (!it.isFocused && editing) {
                        editing = false
                        keyboard?.hide()
                    }
                }
                .onPreviewKeyEvent { event ->
                    if (isTvContext && !editing) {
                        // Runs in the preview pass, before the text field sees the key. On TV,
                        // while not editing, both the key-down and the key-up of DirectionCenter
                        // or Enter are consumed, but only the key-up starts editing. Every other
                        // key returns false, so D-pad navigation can still move focus off the
                        // field.
                        val isCenter = event.key == Key.DirectionCenter ||
                                       event.key == Key.Enter
                        if (isCenter) {
                            if (event.type == KeyEventType.KeyUp) {
                                editing = true
                                // The keyboard is shown from a launched coroutine, so it runs
                                // after this key handler returns.
                                scope.launch {
                                    keyboard?.show()
                                }
                            }
                            true // Consume
                        } else false
                    } else if (isTvContext && editing) {
                        // While editing, consume Back to close the keyboard instead of navigating
                        if (event.key == Key.Back) {
                            // Back is consumed on both key-down and key-up, so it never reaches
                            // screen navigation while editing. Only the key-up ends editing and
                            // hides the keyboard.
                            if (event.type == KeyEventType.KeyUp) {
                                editing = false
                                keyboard?.hide()
                            }
                            true // Consume
                        } else false
                    } else false
                },
            readOnly = !typing,
            textStyle = TextStyle(
                color = if (typing) TextPrimary else Color.Transparent,
                fontSize = textSize,
            ),
            keyboardOptions = KeyboardOptions(imeAction = imeAction),
            keyboardActions = KeyboardActions(
                onDone = { editing = false; keyboard?.hide() },
                onSearch = { editing = false; keyboard?.hide() },
                onGo = { editing = false; keyboard?.hide() },
                onNext = { editing = false; keyboard?.hide() },
                onSend = { editing = false; keyboard?.hide() },
            ),
            singleLine = true,
            visualTransformation = if (isPassword && typing) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(BrandBlue),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // When read-only, the real text is transparent, so this Text draws the value
                    // instead. A password shows one bullet per character, capped at 24; for
                    // example, a 30-character password shows 24 bullets.
                    if (!typing && value.isNotEmpty()) {
                        Text(
                            text = if (isPassword) "•".repeat(value.length.coerceAtMost(24)) else value,
                            color = TextPrimary,
                            fontSize = textSize,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                    } else if (value.isEmpty()) {
                        // The placeholder appears whenever the value is empty, whether or not the
                        // field is typing.
                        Text(
                            text = placeholder,
                            color = TextTertiary,
                            fontSize = textSize,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                    // The inner field is always laid out, even when read-only, and it sits above
                    // the overlay Text. The overlay stays visible only because the inner field's
                    // text is transparent.
                    inner()
                }
            },
        )
    }
}

/**
 * A search field built by delegating to TvTextField with a search icon and no masking. The default
 * placeholder comes from a string resource, so the default needs a composition context.
 */
@Composable
fun TvSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = stringResource(R.string.search_field_placeholder),
    textSize: TextUnit = 14.sp,
    autoFocus: Boolean = false,
) {
    // ImeAction.Search makes the keyboard show a search key, and its onSearch action ends editing
    // and hides the keyboard, just like the other actions.
    TvTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        placeholder = placeholder,
        leadingIcon = Icons.Filled.Search,
        isPassword = false,
        imeAction = ImeAction.Search,
        textSize = textSize,
        autoFocus = autoFocus,
    )
}
