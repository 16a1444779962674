/*
 * Plays one media URL, or each item of a queue in turn, in a single ExoPlayer and draws subtitles,
 * controls, drawers and dialogs over the video. Compose state holders connect the player to the
 * UI: the player listener is handed the holders for buffering, playing, video size, tracks and
 * errors, and the UI reads them back. Effects keyed on the episode index load each item and run a
 * once-a-second position ticker. A change of reconnectAttempt starts a retry with a growing delay
 * until MAX_RECONNECTS is reached, and then an error overlay shows. For on-demand items the
 * position is saved periodically, on stop and on disposal, and a saved position raises a resume
 * dialog before playback starts.
 */
package com.bravebex.livepro.ui.screens

import android.content.Context
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.bravebex.livepro.R
import com.bravebex.livepro.data.MediaTrackPrefs
import com.bravebex.livepro.data.SubtitleStyle
import com.bravebex.livepro.data.getPlaybackPos
import com.bravebex.livepro.data.loadMediaTrackPrefs
import com.bravebex.livepro.data.loadSeekStepMs
import com.bravebex.livepro.data.loadSubtitleStyle
import com.bravebex.livepro.data.playbackKey
import com.bravebex.livepro.data.saveMediaTrackPrefs
import com.bravebex.livepro.network.WatchPresence
import com.bravebex.livepro.player.ffmpegRenderersFactory
import com.bravebex.livepro.player.liveRenderersFactory
import com.bravebex.livepro.ui.components.PlaybackError
import com.bravebex.livepro.ui.components.PlaybackErrorOverlay
import com.bravebex.livepro.ui.components.ReconnectingOverlay
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvIconButton
import com.bravebex.livepro.ui.components.TvOutlineButton
import com.bravebex.livepro.ui.theme.PopupSurface
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Compared with retryAttempt, which the retry effect increments once per reload. The first three
 * triggers reload the stream. The fourth, with retryAttempt already 3, shows the error instead.
 */
private const val MAX_RECONNECTS = 3
/**
 * The speed drawer marks the entry equal to the current speed. The screen starts at 1f, which is
 * in this list, so one entry is marked from the start.
 */
private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
// Video scaling: fit inside the screen, stretch to it, or zoom to fill it.
private val SCALES = listOf(0 to R.string.player_scale_fit, 1 to R.string.player_scale_stretch, 2 to R.string.player_scale_zoom)
/**
 * Each entry pairs an ARGB int with its label. The editor marks the entry equal to the stored
 * colour, so a stored colour missing from this list leaves no entry marked.
 */
private val COLORS = listOf(
    ColorOpt(0xFFFFFFFF.toInt(), R.string.sub_color_white), ColorOpt(0xFFFFEB3B.toInt(), R.string.sub_color_yellow),
    ColorOpt(0xFF4CAF50.toInt(), R.string.sub_color_green), ColorOpt(0xFF00BCD4.toInt(), R.string.sub_color_cyan),
    ColorOpt(0xFF9E9E9E.toInt(), R.string.sub_color_gray), ColorOpt(0xFF000000.toInt(), R.string.sub_color_black),
)
// Edge types 0..4: none, outline, drop shadow, raised, depressed.
private val EDGES = listOf(
    EdgeOpt(0, R.string.common_none), EdgeOpt(1, R.string.sub_edge_outline), EdgeOpt(2, R.string.sub_edge_drop_shadow),
    EdgeOpt(3, R.string.sub_edge_raised), EdgeOpt(4, R.string.sub_edge_depressed),
)
/**
 * These are already value-to-label pairs and go straight to Options, while COLORS and EDGES are
 * mapped into pairs first. The first value is fully transparent, so the subtitle box draws no
 * background.
 */
private val BACKGROUNDS = listOf(0x00000000 to R.string.common_off, 0x80000000.toInt() to R.string.sub_bg_translucent, 0xFF000000.toInt() to R.string.sub_bg_solid)

/** The selectable tracks of one type, labelled by language (or label), else "Audio n" / "Subtitle n". */
internal fun buildTrackOptions(tracks: Tracks, trackType: Int, ctx: Context): List<TrackOption> {
    // n counts supported tracks across all matching groups and is incremented before the label is
    // built. Fallback numbers therefore start at 1 and run on across groups: with two audio groups
    // of two tracks each, the second group's tracks get numbers 3 and 4.
    var n = 0
    // gi is the index in the full, unfiltered group list, because selectTrack looks the group up
    // again by that index in player.currentTracks.groups. Unsupported tracks are skipped and never
    // offered.
    return tracks.groups.withIndex().filter { it.value.type == trackType }.flatMap { (gi, group) ->
        (0 until group.length).filter { group.isTrackSupported(it) }.map { ti ->
            val fmt = group.getTrackFormat(ti)
            n++
            val lang = fmt.language.orEmpty()
            // Labels are chosen in this order: a non-blank format label, then the display name of
            // the language tag in the default locale (skipped when undetermined), then the
            // numbered fallback string.
            val label = fmt.label?.takeIf { it.isNotBlank() }
                ?: lang.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED }?.let { Locale.forLanguageTag(it).displayName }
                ?: ctx.getString(if (trackType == C.TRACK_TYPE_AUDIO) R.string.player_audio_n else R.string.player_subtitle_n, n)
            // The raw language, which may be empty, is kept so it can be saved as the preferred
            // language when this track is picked.
            TrackOption(gi, ti, label, group.isTrackSelected(ti), lang)
        }
    }
}

/** "HDR10", "HLG" or "Dolby Vision" from the video format, else "". */
internal fun buildHdrLabel(fmt: Format): String = when {
    // Dolby Vision is matched by MIME type before the transfer checks. A Dolby Vision stream whose
    // colour info also reports ST 2084 is therefore labelled Dolby Vision, not HDR10.
    fmt.sampleMimeType == androidx.media3.common.MimeTypes.VIDEO_DOLBY_VISION -> "Dolby Vision"
    fmt.colorInfo?.colorTransfer == C.COLOR_TRANSFER_ST2084 -> "HDR10"
    fmt.colorInfo?.colorTransfer == C.COLOR_TRANSFER_HLG -> "HLG"
    else -> ""
}

/**
 * Negative values clamp to 0, giving "0:00". Hours appear only from 3600 s up. For example,
 * 3_725_000 ms gives 3725 s, which is "1:02:05", and 65_000 ms gives "1:05" (minutes are not
 * padded).
 */
private fun formatTime(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Plays a stream (a channel, a movie, or an episode of [queue] from [initialIndex]) with its
 * controls, track and speed panel, subtitle style editor, resume prompt and reconnection.
 */
@Composable
fun PlayerScreen(
    streamUrl: String,
    title: String,
    iconUrl: String = "",
    onBack: () -> Unit,
    queue: List<PlayerQueueItem>? = null,
    initialIndex: Int = 0,
    onPlaybackStarted: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Index into queue. Changing it restarts the load effect and the position ticker and
    // recomputes url, title and the neighbour flags. Without a queue, or with an out-of-range
    // index, item is null and streamUrl and title are used instead.
    val epIndex = remember { mutableIntStateOf(initialIndex) }
    val item = queue?.getOrNull(epIndex.intValue)
    val url = item?.url ?: streamUrl
    val itemTitle = item?.title ?: title
    // Always false without a queue, which also hides the up-next box and the next button.
    val hasNextEpisode = queue != null && epIndex.intValue < queue.lastIndex
    val hasPrevEpisode = epIndex.intValue > 0
    // The listener is created once per player, so it reads this holder to see the current value
    // after the episode index changes.
    val canAdvanceNextEpisode = rememberUpdatedState(hasNextEpisode)
    // Any URL without "/live/" counts as on-demand. This decides the renderer factory, position
    // saving, seeking, the resume prompt and the up-next countdown.
    val isVod = !url.contains("/live/")
    // Saved positions are keyed by the stream id, the numeric file name of the URL.
    val svKey = playbackKey(url.substringBeforeLast(".").substringAfterLast("/").toIntOrNull() ?: 0, "VOD")
    // Wrapped so that the listener, built once, calls the callback with the current itemTitle and
    // isVod after an episode switch.
    val onFirstReadyState = rememberUpdatedState({ onPlaybackStarted(); WatchPresence.started(itemTitle, if (isVod) "vod" else "live") })

    // Reset on each load. The ON_START handler resumes playback only when this is true.
    val firstReadyFired = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    val isPlaying = remember { mutableStateOf(false) }
    val isReconnecting = remember { mutableStateOf(false) }
    // retryAttempt counts reloads done for the current item, while reconnectAttempt is the value
    // whose change starts the retry effect. The load effect resets both to 0.
    val retryAttempt = remember { mutableStateOf(0) }
    val reconnectAttempt = remember { mutableStateOf(0) }
    val playbackError = remember { mutableStateOf<PlaybackError?>(null) }
    val videoWidth = remember { mutableStateOf(0) }
    val videoHeight = remember { mutableStateOf(0) }
    val videoFps = remember { mutableStateOf(0f) }
    val hdrLabel = remember { mutableStateOf("") }
    val audioTracks = remember { mutableStateOf(emptyList<TrackOption>()) }
    val subtitleTracks = remember { mutableStateOf(emptyList<TrackOption>()) }
    val showControls = remember { mutableStateOf(true) }
    // Holds a timestamp. Writing a new one restarts the five-second hide timer even when the
    // controls are already visible.
    val autoHideTrigger = remember { mutableStateOf(0L) }
    // Used until the saved seek step is loaded in the first effect.
    val seekStepMs = remember { mutableStateOf(10_000L) }
    val showSubtitleStyleEditor = remember { mutableStateOf(false) }
    // Non-null while the resume dialog is open, holding the saved position. Playback is held until
    // the user picks an answer.
    val resumePromptMs = remember { mutableStateOf<Long?>(null) }
    var drawer by remember { mutableStateOf<DrawerMenu?>(null) }
    // Index into SCALES, advanced by the scaling button: 0, then 1, then 2, then back to 0.
    var scale by remember { mutableIntStateOf(0) }
    var speed by remember { mutableFloatStateOf(1f) }
    var subtitleStyle by remember { mutableStateOf(SubtitleStyle()) }
    var trackPrefs by remember { mutableStateOf(MediaTrackPrefs()) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    val rootFocus = remember { FocusRequester() }
    // The text of the current cues joined by newlines. A blank value hides the subtitle text.
    val cues = remember { mutableStateOf("") }

    // Remembered without a key, so one player serves every queue item, and the renderer factory is
    // chosen from the first URL's isVod.
    val player = remember {
        ExoPlayer.Builder(ctx, if (isVod) ffmpegRenderersFactory(ctx) else liveRenderersFactory(ctx)).build()
    }
    // Runs only for on-demand items with a known, positive duration. Position and duration are
    // read on the calling thread, and only the write is moved to the IO dispatcher.
    fun persist() {
        if (!isVod || player.duration <= 0) return
        val pos = player.currentPosition; val dur = player.duration
        CoroutineScope(Dispatchers.IO).launch { persistPlaybackPosition(ctx, svKey, pos, dur) }
    }
    // The target is clamped to 0..duration. For example, at 5 s with a delta of -10_000 the seek
    // goes to 0. An unknown (negative) duration becomes 0, so the upper bound is then 0. The call
    // also shows the controls and restarts their hide timer.
    fun doSeek(delta: Long) {
        player.seekTo((player.currentPosition + delta).coerceIn(0, player.duration.coerceAtLeast(0)))
        showControls.value = true; autoHideTrigger.value = System.currentTimeMillis()
    }

    // Loads the saved preferences once. An empty language becomes null, meaning no preference, and
    // text tracks are disabled as a type when subtitles are switched off.
    LaunchedEffect(Unit) {
        seekStepMs.value = ctx.loadSeekStepMs()
        subtitleStyle = ctx.loadSubtitleStyle()
        trackPrefs = ctx.loadMediaTrackPrefs()
        // The player is used on the main thread only.
        withContext(Dispatchers.Main) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setPreferredAudioLanguage(trackPrefs.audioLang.ifEmpty { null })
                .setPreferredTextLanguage(trackPrefs.textLang.ifEmpty { null })
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !trackPrefs.subtitlesEnabled).build()
            // requestFocus can throw if the requester is not yet attached to a node. runCatching
            // keeps that from failing the effect.
            runCatching { rootFocus.requestFocus() }
        }
    }
    // Each item of the queue loads in turn: at the start, on next/previous and at the end of one.
    LaunchedEffect(epIndex.intValue) {
        // Per-item reset: the first-ready callback can fire again, any old error is cleared and
        // the retry budget starts fresh. Setting reconnectAttempt back to 0 also makes the retry
        // effect return early.
        firstReadyFired.value = false; playbackError.value = null; reconnectAttempt.value = 0; retryAttempt.value = 0
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        val saved = if (isVod) ctx.getPlaybackPos(svKey) else null
        // With a saved position, playWhenReady is not set here, and the resume dialog's buttons
        // start playback. Otherwise play starts as soon as the player is ready.
        withContext(Dispatchers.Main) { if (saved != null && saved.positionMs > 0) resumePromptMs.value = saved.positionMs else player.playWhenReady = true }
    }
    // Keyed on the player, so the listeners are added once. On disposal they are removed first,
    // then the position is saved while the player can still be read, and only then is it released.
    DisposableEffect(player) {
        val listener = PlayerListener(onFirstReadyState, canAdvanceNextEpisode, isBuffering, isReconnecting, retryAttempt,
            firstReadyFired, epIndex, isPlaying, player, videoWidth, videoHeight, videoFps, hdrLabel, playbackError,
            reconnectAttempt, ctx, audioTracks, subtitleTracks)
        val cueListener = object : Player.Listener {
            // Cues without text, such as bitmap cues, are dropped. An empty group gives "", which
            // hides the subtitle text.
            override fun onCues(cueGroup: CueGroup) { cues.value = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n") }
        }
        player.addListener(listener)
        player.addListener(cueListener)
        onDispose { player.removeListener(listener); player.removeListener(cueListener); persist(); player.release() }
    }
    DisposableEffect(Unit) { WatchPresenceDisposer() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // ON_STOP pauses and saves the position. ON_START resumes only if this item has already become
    // ready once.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) { player.pause(); persist() }
            if (event == Lifecycle.Event.ON_START && firstReadyFired.value) player.play()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // A failed stream is loaded again a few times, then the error shows: a 4xx answer means the
    // source is gone, anything else that it is unavailable.
    LaunchedEffect(reconnectAttempt.value) {
        // Skips the value 0, both at start and after the load effect resets the counter.
        if (reconnectAttempt.value == 0) return@LaunchedEffect
        if (retryAttempt.value >= MAX_RECONNECTS) {
            isReconnecting.value = false
            // The code is 0 when the error was not an HTTP response-code failure, and that counts
            // as unavailable. For example, 404 gives DEAD and 503 gives UNAVAILABLE.
            val code = (player.playerError?.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: 0
            playbackError.value = if (code in 400..499) PlaybackError.DEAD else PlaybackError.UNAVAILABLE
            WatchPresence.stopped()
            return@LaunchedEffect
        }
        isReconnecting.value = true
        retryAttempt.value++
        delay(1_000L * retryAttempt.value)
        withContext(Dispatchers.Main) {
            // The position is read before setMediaItem replaces the item. Only on-demand items
            // seek back to it, so live streams restart at their default position.
            val pos = player.currentPosition
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            if (isVod) player.seekTo(pos)
            player.play()
        }
    }
    // Restarts whenever visibility or the trigger changes. The drawer is checked only when the
    // effect starts, and the controls stay up with no timer while a drawer is open at that moment.
    LaunchedEffect(showControls.value, autoHideTrigger.value) {
        if (showControls.value && drawer == null) { delay(5_000); showControls.value = false }
    }
    // Position ticker: the seek bar, the saved position and the up-next countdown.
    LaunchedEffect(epIndex.intValue) {
        // persist runs on every tenth tick, about every 10 s, and only while playing. The loop
        // ends when the episode index changes or the screen leaves composition.
        var ticks = 0
        while (true) {
            delay(1_000)
            withContext(Dispatchers.Main) {
                // An unknown duration (negative) is stored as 0, which hides the time label and
                // the up-next box.
                position = player.currentPosition; duration = player.duration.coerceAtLeast(0)
                if (++ticks % 10 == 0 && player.isPlaying) persist()
            }
        }
    }

    // Back closes the innermost layer first: the style editor, then a drawer, and only then leaves
    // the screen.
    BackHandler {
        when {
            showSubtitleStyleEditor.value -> showSubtitleStyleEditor.value = false
            drawer != null -> drawer = null
            else -> onBack()
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(rootFocus).focusable()
            .onKeyEvent(PlayerKeyHandler(player, isVod, ::doSeek, hasNextEpisode, hasPrevEpisode, showSubtitleStyleEditor,
                resumePromptMs, showControls, autoHideTrigger, seekStepMs, epIndex)),
    ) {
        // Until the video size is known, 16:9 is used. For example, 1920x800 gives a ratio of 2.4.
        val ratio = if (videoWidth.value > 0 && videoHeight.value > 0) videoWidth.value.toFloat() / videoHeight.value else 16f / 9f
        AndroidView(
            factory = { SurfaceView(it) },
            update = { view -> player.setVideoSurfaceView(view) },
            modifier = when (SCALES[scale].first) {
                // Fit keeps the video ratio inside the screen, with width tried first. Stretch
                // fills the screen. Zoom fills the screen and sizes the view from the height
                // first, then clips it to its bounds.
                0 -> Modifier.align(Alignment.Center).aspectRatio(ratio)
                1 -> Modifier.fillMaxSize()
                else -> Modifier.align(Alignment.Center).fillMaxSize().clipToBounds().aspectRatio(ratio, matchHeightConstraintsFirst = true)
            },
        )
        // Subtitles are drawn by Compose from the cue text in the user's style, not by the player.
        if (cues.value.isNotBlank()) SubtitleText(cues.value, subtitleStyle, Modifier.align(Alignment.BottomCenter))
        // The spinner is hidden once an error is showing.
        if (isBuffering.value && playbackError.value == null) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        AnimatedVisibility(showControls.value, content = ComposableSingletonsPlayerScreen.controlsScrim)
        if (showControls.value) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                IconButton(onClick = onBack, content = ComposableSingletonsPlayerScreen.backIcon)
                Text(itemTitle, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // For example, "1920x1080 · 24 fps · HDR10". Empty parts, such as an unknown frame
                // rate or no HDR, are dropped before joining.
                if (videoHeight.value > 0) Text(listOf("${videoWidth.value}x${videoHeight.value}",
                    if (videoFps.value > 0) "%.0f fps".format(videoFps.value) else "", hdrLabel.value).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = textSecondary, fontSize = 12.sp)
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (isVod && duration > 0) Text("${formatTime(position)} / ${formatTime(duration)}", color = Color.White, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Changing the index restarts the load effect for the new item.
                    if (hasPrevEpisode) TvIconButton(Icons.Default.SkipPrevious, stringResource(R.string.cd_previous), onClick = { epIndex.intValue-- })
                    if (isVod) TvIconButton(Icons.Default.FastRewind, stringResource(R.string.cd_rewind), onClick = { doSeek(-seekStepMs.value) })
                    TvIconButton(if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        stringResource(if (isPlaying.value) R.string.cd_pause else R.string.cd_play),
                        onClick = { if (player.isPlaying) player.pause() else player.play() })
                    if (isVod) TvIconButton(Icons.Default.FastForward, stringResource(R.string.cd_forward), onClick = { doSeek(seekStepMs.value) })
                    if (hasNextEpisode) TvIconButton(Icons.Default.SkipNext, stringResource(R.string.cd_next_episode), onClick = { epIndex.intValue++ })
                    TvOutlineButton(stringResource(R.string.player_pill_audio), onClick = { drawer = DrawerMenu.AUDIO })
                    TvOutlineButton(stringResource(R.string.player_pill_subtitles), onClick = { drawer = DrawerMenu.SUBTITLES })
                    TvOutlineButton(stringResource(R.string.player_pill_speed), onClick = { drawer = DrawerMenu.SPEED })
                    // Cycles the scale index modulo SCALES.size.
                    TvOutlineButton(stringResource(R.string.player_pill_scaling) + ": " + stringResource(SCALES[scale].second),
                        onClick = { scale = (scale + 1) % SCALES.size })
                    if (queue != null) TvOutlineButton(stringResource(R.string.cd_episodes), onClick = { drawer = DrawerMenu.EPISODES })
                }
            }
        }
        // Up next: the countdown to the next episode in the last 10 seconds of this one.
        val left = (duration - position) / 1000
        // left is whole seconds remaining. For example, duration 3_600_000 and position 3_591_500
        // give 8. queue is non-null here because hasNextEpisode requires it, and for the same
        // reason epIndex + 1 is within it.
        if (hasNextEpisode && isVod && duration > 0 && left in 0..10) {
            Column(Modifier.align(Alignment.BottomEnd).padding(24.dp).background(PopupSurface, RoundedCornerShape(12.dp)).padding(14.dp)) {
                Text(stringResource(R.string.player_up_next), color = textSecondary, fontSize = 12.sp)
                Text(queue!![epIndex.intValue + 1].title, color = textPrimary, fontSize = 15.sp)
                Text(stringResource(R.string.player_next_episode_countdown, left.toInt()), color = textSecondary, fontSize = 12.sp)
            }
        }
        // At most one drawer is open at a time, anchored to the right edge and scrolling
        // vertically.
        drawer?.let { menu ->
            Column(Modifier.align(Alignment.CenterEnd).width(320.dp).fillMaxHeight().background(PopupSurface).padding(16.dp)
                .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (menu) {
                    DrawerMenu.AUDIO -> {
                        Text(stringResource(R.string.player_audio_tracks), color = textPrimary, fontWeight = FontWeight.Bold)
                        audioTracks.value.forEach { t ->
                            TrackRow(t.label, t.isSelected) {
                                // First overrides the player's audio choice, then records the
                                // track's language as the preferred one and saves the preferences
                                // on the screen's scope.
                                selectTrack(player, C.TRACK_TYPE_AUDIO, t)
                                trackPrefs = trackPrefs.copy(audioLang = t.language)
                                scope.launch { ctx.saveMediaTrackPrefs(trackPrefs) }
                            }
                        }
                    }
                    DrawerMenu.SUBTITLES -> {
                        Text(stringResource(R.string.player_closed_captions), color = textPrimary, fontWeight = FontWeight.Bold)
                        // Marked when subtitles are disabled in the preferences. Picking it
                        // disables text tracks as a type and saves that choice.
                        TrackRow(stringResource(R.string.player_off_disabled), !trackPrefs.subtitlesEnabled) {
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                            trackPrefs = trackPrefs.copy(subtitlesEnabled = false)
                            scope.launch { ctx.saveMediaTrackPrefs(trackPrefs) }
                        }
                        subtitleTracks.value.forEach { t ->
                            TrackRow(t.label, trackPrefs.subtitlesEnabled && t.isSelected) {
                                selectTrack(player, C.TRACK_TYPE_TEXT, t)
                                trackPrefs = trackPrefs.copy(textLang = t.language, subtitlesEnabled = true)
                                scope.launch { ctx.saveMediaTrackPrefs(trackPrefs) }
                            }
                        }
                        // Closes the drawer so the style editor is the only panel open.
                        TvOutlineButton(stringResource(R.string.player_subtitle_appearance), onClick = { showSubtitleStyleEditor.value = true; drawer = null })
                    }
                    DrawerMenu.SPEED -> {
                        Text(stringResource(R.string.player_playback_speed), color = textPrimary, fontWeight = FontWeight.Bold)
                        // The label uses Float.toString, so 1f shows "1.0x" and 1.25f shows
                        // "1.25x".
                        SPEEDS.forEach { s -> TrackRow("${s}x", s == speed) { speed = s; player.setPlaybackSpeed(s) } }
                    }
                    // Picking an episode sets the index, which restarts the load effect, and
                    // closes the drawer.
                    DrawerMenu.EPISODES -> queue.orEmpty().forEachIndexed { i, q ->
                        TrackRow(q.title, i == epIndex.intValue) { epIndex.intValue = i; drawer = null }
                    }
                }
            }
        }
        // Each change updates the style at once for the live subtitles and is saved on the
        // screen's scope.
        if (showSubtitleStyleEditor.value) SubtitleStyleEditor(subtitleStyle) {
            subtitleStyle = it
            scope.launch { persistSubtitleStyle(ctx, it) }
        }
        // Dismiss requests are ignored, so the user must pick an answer. Both buttons seek, start
        // playback and clear the prompt.
        resumePromptMs.value?.let { ms ->
            AlertDialog(
                onDismissRequest = {},
                title = { Text(stringResource(R.string.player_resume_title), color = textPrimary) },
                text = { Text(stringResource(R.string.player_resume_body, formatTime(ms)), color = textSecondary) },
                confirmButton = { TvButton(stringResource(R.string.player_resume_continue), onClick = {
                    player.seekTo(ms); player.play(); resumePromptMs.value = null }) },
                dismissButton = { TvOutlineButton(stringResource(R.string.player_resume_start_over), onClick = {
                    player.seekTo(0); player.play(); resumePromptMs.value = null }) },
                containerColor = PopupSurface,
            )
        }
        // When an error shows, it replaces the reconnecting overlay.
        if (isReconnecting.value && playbackError.value == null) ReconnectingOverlay(stringResource(R.string.player_reconnecting))
        // Shown full-screen over everything; live and on-demand items are told apart through
        // isLive.
        playbackError.value?.let { PlaybackErrorOverlay(it, isLive = !isVod, Modifier.fillMaxSize()) }
    }
}

/** The current cue, drawn in the user's subtitle style. */
@Composable
private fun SubtitleText(text: String, style: SubtitleStyle, modifier: Modifier) {
    // BoxWithConstraints supplies maxHeight for the vertical position. For example, a
    // positionFraction of 0.1 on a 1080 dp tall box lifts the text by 108 dp.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Follows the EDGES numbering. Drop shadow is offset down-right with blur 4. Raised is
        // offset up-left and depressed down-right, both with blur 1. Outline, and any unknown
        // value, uses a centred blur of 6 around the glyphs.
        val shadow = when (style.edgeType) {
            0 -> null
            2 -> Shadow(Color(style.edgeColor), Offset(3f, 3f), 4f)
            3 -> Shadow(Color(style.edgeColor), Offset(-2f, -2f), 1f)
            4 -> Shadow(Color(style.edgeColor), Offset(2f, 2f), 1f)
            else -> Shadow(Color(style.edgeColor), Offset.Zero, 6f)
        }
        Text(text, color = Color(style.textColor), fontSize = style.sizeSp.sp, textAlign = TextAlign.Center,
            style = TextStyle(shadow = shadow),
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = maxHeight * style.positionFraction)
                .background(Color(style.backgroundColor)).padding(horizontal = 6.dp))
    }
}

/**
 * groupIndex comes from buildTrackOptions and indexes currentTracks.groups. If it is out of range,
 * the call returns without changing anything. The type is re-enabled so that picking a subtitle
 * after Off works, and the override replaces any earlier one for that type.
 */
private fun selectTrack(player: ExoPlayer, type: Int, t: TrackOption) {
    val group = player.currentTracks.groups.getOrNull(t.groupIndex) ?: return
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(type, false)
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, t.trackIndex)).build()
}

@Composable
private fun TrackRow(label: String, selected: Boolean, modifier: Modifier = Modifier.fillMaxWidth(), onClick: () -> Unit) {
    // A selected row is drawn as a filled button with a check mark, and an unselected row as an
    // outline button.
    if (selected) TvButton("✓ $label", onClick = onClick, modifier = modifier)
    else TvOutlineButton(label, onClick = onClick, modifier = modifier)
}

/** Size, position, colours, edge and background of the subtitles, with a sample and a reset. */
@Composable
private fun SubtitleStyleEditor(style: SubtitleStyle, onChange: (SubtitleStyle) -> Unit) {
    // Every control builds a new SubtitleStyle with copy and passes it to onChange. The editor
    // keeps no state of its own, so the sample redraws from the style passed back in.
    Column(
        Modifier.fillMaxHeight().width(420.dp).background(PopupSurface).padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.sub_appearance_caps), color = textPrimary, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.sub_sample), color = Color(style.textColor), fontSize = style.sizeSp.sp,
            modifier = Modifier.background(Color(style.backgroundColor)).padding(6.dp))
        // Size moves in steps of 2 within 12..48. For example, 46 goes to 48, and a further press
        // stays at 48.
        Stepper(stringResource(R.string.sub_text_size), "${style.sizeSp.toInt()}",
            { onChange(style.copy(sizeSp = (style.sizeSp - 2f).coerceAtLeast(12f))) }, { onChange(style.copy(sizeSp = (style.sizeSp + 2f).coerceAtMost(48f))) })
        // Position moves in steps of 0.02 within 0..0.5 and is shown as a whole percentage, for
        // example 0.1 as "10%".
        Stepper(stringResource(R.string.sub_vertical_position), "${(style.positionFraction * 100).toInt()}%",
            { onChange(style.copy(positionFraction = (style.positionFraction - 0.02f).coerceAtLeast(0f))) },
            { onChange(style.copy(positionFraction = (style.positionFraction + 0.02f).coerceAtMost(0.5f))) })
        Options(stringResource(R.string.sub_text_colour), COLORS.map { it.argb to it.labelRes }, style.textColor) { onChange(style.copy(textColor = it)) }
        Options(stringResource(R.string.sub_edge_style), EDGES.map { it.type to it.labelRes }, style.edgeType) { onChange(style.copy(edgeType = it)) }
        Options(stringResource(R.string.sub_edge_colour), COLORS.map { it.argb to it.labelRes }, style.edgeColor) { onChange(style.copy(edgeColor = it)) }
        Options(stringResource(R.string.sub_background), BACKGROUNDS, style.backgroundColor) { onChange(style.copy(backgroundColor = it)) }
        // Resets every field to the SubtitleStyle defaults in one change.
        TvOutlineButton(stringResource(R.string.sub_reset), onClick = { onChange(SubtitleStyle()) })
        Text(stringResource(R.string.sub_adjust_hint), color = textSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun Stepper(label: String, value: String, onDecrease: () -> Unit, onIncrease: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = textPrimary, modifier = Modifier.weight(1f))
        // The buttons show only a symbol, and the content description gives screen readers a word
        // for it.
        TvOutlineButton("−", onClick = onDecrease, modifier = Modifier.semanticsLabel(stringResource(R.string.cd_decrease)))
        Text(value, color = textPrimary)
        TvOutlineButton("+", onClick = onIncrease, modifier = Modifier.semanticsLabel(stringResource(R.string.cd_increase)))
    }
}

private fun Modifier.semanticsLabel(label: String) = semantics { contentDescription = label }

@Composable
private fun Options(label: String, options: List<Pair<Int, Int>>, selected: Int, onSelect: (Int) -> Unit) {
    Text(label, color = textSecondary, fontSize = 12.sp)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty Modifier is passed instead of the default full width, so the options sit side
        // by side in the scrolling row. An option is marked when its value equals the selected
        // one.
        options.forEach { (value, labelRes) -> TrackRow(stringResource(labelRes), value == selected, Modifier) { onSelect(value) } }
    }
}
