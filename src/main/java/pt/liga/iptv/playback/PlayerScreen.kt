/*
 * Plays one attempt at a time, keyed by state.trace.id, in an ExoPlayer shown through a
 * PlayerView, and draws Liga's own overlays on top. Each attempt builds an OkHttp source wrapped
 * in DiagnosingDataSourceFactory with the trace id as media id, and an AnalyticsListener keeps
 * only events for that id and reports them to PlaybackTrace and the view model. Player errors lead
 * to a delayed rebuild, one replay as HLS, or an on-screen message. The shared playback intention
 * is written by the forwarding controls, the PiP handler, the lifecycle observer and the listener,
 * and each of them then copies intention.playWhenReady onto the player. Window chrome is changed
 * while the player exists and restored when it is released.
 */
package pt.liga.iptv.playback

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import pt.liga.iptv.MainActivity
import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.providers.DefaultHttpHeaders
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.providers.playbackHttp
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.PlaybackState
import androidx.compose.runtime.State
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.StreamKind
import pt.liga.iptv.providers.PlaybackIntent
import pt.liga.iptv.providers.StreamClassification
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import pt.liga.iptv.persistence.ProgrammeEntity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/**
 * Puts a captured cutout mode back on these layout parameters; the caller must assign the
 * parameters back to window.attributes for the window to apply them, and the field exists only
 * from API level P.
 */
internal fun WindowManager.LayoutParams.restoreDisplayCutoutMode(
    originalMode: Int,
) {
    layoutInDisplayCutoutMode = originalMode
}

/**
 * Builds the media item for an attempt, using the trace id as media id so listeners can tell this
 * attempt's events from a previous item's, and sets a MIME type when the URL path ends in a known
 * extension so DefaultMediaSourceFactory picks the matching source.
 */
private fun playbackMediaItem(
    url: String,
    mediaId: String,
): MediaItem =
    MediaItem
        .Builder()
        .setUri(url)
        .setMediaId(mediaId)
        .apply {
            val path =
                url
                    .substringBefore('?')
                    .substringBefore('#')
                    .lowercase(Locale.ROOT)
            // No else branch: an unknown or missing extension leaves the MIME type unset and the
            // media source factory infers the format from the URI and content.
            when {
                path.endsWith(".m3u8") -> setMimeType(MimeTypes.APPLICATION_M3U8)
                path.endsWith(".ts") -> setMimeType(MimeTypes.VIDEO_MP2T)
                path.endsWith(".mp4") -> setMimeType(MimeTypes.VIDEO_MP4)
                path.endsWith(".flv") -> setMimeType(MimeTypes.VIDEO_FLV)
            }
        }.build()

/**
 * Starts from the map DefaultHttpHeaders.withPlayerUserAgent returns for the request headers and
 * adds "Accept-Encoding: identity" only when the request itself carries no Accept-Encoding header
 * in any letter case, so by default the server is asked for an uncompressed body; a request header
 * "accept-encoding: gzip" suppresses the added entry.
 */
internal fun effectivePlaybackHeaders(request: PlaybackRequest): Map<String, String> =
    DefaultHttpHeaders
        .withPlayerUserAgent(request.headers)
        .toMutableMap()
        .apply {
            if (request.headers.keys.none { it.equals("Accept-Encoding", true) }) {
                put("Accept-Encoding", "identity")
            }
        }

// Records the player state for an attempt that is still the current one. A surface that is
// unknown is recorded as -1, an available one as 1 and a gone one as 0.
internal fun State<PlaybackState>.recordSnapshot(
    player: ExoPlayer,
    event: PlaybackTrace.Event,
    reason: Int = -1,
    available: Boolean? = null,
    trace: PlaybackTrace = value.trace,
) {
    // Events from a superseded attempt are dropped; with the default trace this check always
    // passes, so it only filters callers that pass a trace they captured earlier.
    if (value.trace.id != trace.id) return
    // The snapshot combines the player's current flags with the event kind, an optional reason (-1
    // when none) and the surface code worked out below.
    trace.state(
        event,
        player.playWhenReady,
        player.isPlaying,
        player.playbackState,
        player.playbackSuppressionReason,
        reason,
        when (available) {
            null -> -1
            true -> 1
            false -> 0
        },
    )
}

// Rebuilds the source for this attempt after a delay growing with each retry.
internal fun retryPlayAfterBackoff(
    state: PlaybackState,
    trace: PlaybackTrace,
    mainHandler: Handler,
    latestState: State<PlaybackState>,
    player: ExoPlayer,
    context: Context,
    resume: Long,
    intention: PlaybackIntent,
) {
    // Without a request there is no URL or header set to rebuild from, so the retry is silently
    // abandoned.
    val retryRequest = state.request ?: return
    // The delay grows linearly with the trace's retry count: a count of 1 waits 500 ms, 3 waits
    // 1500 ms, and 0 posts with no delay.
    val backoffMs = trace.retryCount() * 500L
    mainHandler.postDelayed(
        {
            // The callback runs later on the main looper, so the attempt may have been replaced
            // meanwhile; only the attempt that scheduled it may rebuild the player.
            if (latestState.value.trace.id != state.trace.id) return@postDelayed
            // The failed source is stopped and cleared first so the rebuilt source starts alone in
            // the playlist at the resume position.
            player.stop()
            player.clearMediaItems()
            // A fresh OkHttp factory is built per retry from the same request, so headers and the
            // in-use callback into the trace are the same as on the first try.
            val network =
                OkHttpDataSource
                    .Factory(
                        playbackHttp(retryRequest, trace.listener) { trace.inUse() },
                    ).setDefaultRequestProperties(effectivePlaybackHeaders(retryRequest))
            // Wrapping the default factory keeps every retried read visible to the trace for later
            // body classification.
            val diagnosing =
                DiagnosingDataSourceFactory(
                    DefaultDataSource.Factory(context, network),
                    trace,
                )
            // The rebuilt item keeps the trace id as media id, so the attempt's AnalyticsListener
            // still accepts its events after the retry.
            player.setMediaSource(
                DefaultMediaSourceFactory(diagnosing).createMediaSource(
                    playbackMediaItem(retryRequest.url, trace.id),
                ),
                resume,
            )
            // Playback intent is applied before prepare so a user pause given during the failure
            // is kept across the rebuild.
            player.playWhenReady = intention.playWhenReady
            player.prepare()
        },
        backoffMs,
    )
}

/**
 * Shows playback for state, running one player setup per trace id on a player kept for the
 * activity, and routes remote keys, taps, back presses, PiP actions and lifecycle events through
 * the shared intention so the player's playWhenReady always follows intention.playWhenReady.
 * Direct live content gets a bottom info overlay with EPG data and channel actions; other content
 * gets the native controller and a top bar; guide, channel and options overlays replace both while
 * open.
 */
@Composable
fun PlayerScreen(
    state: PlaybackState,
    vm: LigaViewModel,
) {
    val context = LocalContext.current
    // The composition's context must be an Activity; the cast throws otherwise, and the window,
    // preferences and PiP calls below rely on it.
    val activity = context as Activity
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // State keyed by the trace id resets for each attempt: a new attempt starts with no error, no
    // HLS replay used, closed overlays and normal speed.
    var playerError by remember(state.trace.id) { mutableStateOf("") }
    var resumedAsHls by remember(state.trace.id) { mutableStateOf(false) }
    var showGuide by remember(state.trace.id) { mutableStateOf(false) }
    var showChannels by remember(state.trace.id) { mutableStateOf(false) }
    var showOptions by remember(state.trace.id) { mutableStateOf(false) }
    // Not keyed, so the subtitle choice survives switching to another attempt while this
    // composition stays alive, but is not persisted.
    var subtitlesEnabled by remember { mutableStateOf(true) }
    var playbackSpeed by remember(state.trace.id) { mutableFloatStateOf(1f) }
    val playerPrefs =
        remember(activity) {
            activity.getSharedPreferences("liga_player_ui", Context.MODE_PRIVATE)
        }
    // The stored mode is kept only if it is one of the four known values; a missing preference
    // (null) or an unknown string falls back to "fit".
    var videoMode by remember {
        mutableStateOf(
            playerPrefs
                .getString("video_mode", "fit")
                .takeIf { it in setOf("fit", "fill", "stretch", "zoom") } ?: "fit",
        )
    }
    var automaticPip by remember { mutableStateOf(playerPrefs.getBoolean("auto_pip", false)) }
    // Read at composition time; the layout follows PiP changes only when a recomposition reads the
    // flag again.
    val inPip = (activity as? MainActivity)?.inPip == true
    // Below 600 dp of screen width the next-episode chip uses its shorter label.
    val compactPlayerBar = LocalConfiguration.current.screenWidthDp < 600

    // Mirrors the player's playWhenReady so the PiP configuration effect reruns when playback is
    // started or paused.
    var pipPlaying by remember { mutableStateOf(false) }
    // Set from the PlayerView controller visibility listener; the non-live top bar is shown while
    // this is true.
    var controllerVisible by remember { mutableStateOf(true) }
    // Live playback behaves like an unscrubbable broadcast. A replay source
    // keeps the normal player controls.
    val isDirectLive = state.row.kind == "LIVE" && state.replayProgramme == null
    // Minimal auto-hiding overlay for direct-live playback.
    var liveOverlayVisible by remember(state.trace.id) { mutableStateOf(true) }
    // A counter used only as an effect key: bumping it restarts the overlay hide timer without
    // changing visibility.
    var liveInteraction by remember(state.trace.id) { mutableIntStateOf(0) }
    // Focus target of the transparent key gate on the root Box, used while the live overlay is
    // hidden.
    val liveInputFocus = remember { FocusRequester() }
    // Attached to the "Canais" chip, so it can only take focus while the live overlay is composed.
    val liveActionsFocus = remember { FocusRequester() }
    val tapInteraction = remember { MutableInteractionSource() }
    // Any change of a key cancels and restarts this effect, so the live overlay hides 8 s after
    // the last interaction: a key press at 5 s bumps liveInteraction and the countdown starts
    // again from 0. While any full overlay is open the timer does not run.
    LaunchedEffect(isDirectLive, liveOverlayVisible, liveInteraction, showGuide, showChannels, showOptions) {
        if (isDirectLive && liveOverlayVisible && !showGuide && !showChannels && !showOptions) {
            delay(8_000)
            liveOverlayVisible = false
        }
    }
    // Runs after the composition that shows or hides the live overlay, so the requester it uses is
    // attached to its node by then; inPip is read but not a key.
    LaunchedEffect(isDirectLive, liveOverlayVisible, showGuide, showChannels, showOptions) {
        // Direct live keeps focus on the live actions while the overlay is shown,
        // otherwise on the transparent key interceptor.
        if (isDirectLive && !inPip && !showGuide && !showChannels && !showOptions) {
            if (liveOverlayVisible) liveActionsFocus.requestFocus() else liveInputFocus.requestFocus()
        }
    }
    // Reset to false whenever the row changes and then filled from the view model, so the star may
    // briefly show unfilled.
    var favourited by remember(state.row.id) { mutableStateOf(false) }
    LaunchedEffect(state.row.id) { favourited = vm.isFavourite(state.row) }
    val guide by vm.guide.collectAsState()
    // Recomputed when the row's source, generation or id changes; false until the view model
    // answers.
    val replaySupported by produceState(false, state.row.sourceId, state.row.generation, state.row.id) {
        value = vm.replayAvailableFor(state.row)
    }
    // Short buffer durations with a bounded byte target.
    val player =
        remember(activity) {
            // Media3 reads these as minimum buffer 5 s, maximum 15 s, 1 s buffered before playback
            // starts and 1.5 s before it restarts after a rebuffer. The byte target is 16 MiB, and
            // with time not prioritised over size, reaching the byte target can stop loading
            // before the time thresholds are met. The player is remembered per activity, so later
            // attempts reuse it.
            ExoPlayer
                .Builder(context)
                .setLoadControl(
                    DefaultLoadControl
                        .Builder()
                        .setBufferDurationsMs(
                            5_000,
                            15_000,
                            1_000,
                            1_500,
                        ).setTargetBufferBytes(16 * 1024 * 1024)
                        .setPrioritizeTimeOverSizeThresholds(false)
                        .build(),
                ).build()
        }
    // Only episodes ask the view model for a following episode; every other kind yields null,
    // which hides the next-episode chip.
    val nextEpisode by produceState<ContentEntity?>(null, state.row.id, state.row.generation, state.row.kind) {
        value = if (state.row.kind == "EPISODE") vm.nextEpisode(state.row) else null
    }
    // The listener fires only on changes, so the current value is copied before it is registered.
    DisposableEffect(player) {
        val observer =
            object : Player.Listener {
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    pipPlaying = playWhenReady
                }
            }
        pipPlaying = player.playWhenReady
        player.addListener(observer)
        onDispose { player.removeListener(observer) }
    }
    val mainActivity = activity as? MainActivity
    // Actions arriving from the PiP window read vm.playback.value at call time rather than the
    // captured state, so they act on whichever attempt is current.
    DisposableEffect(mainActivity, player, vm) {
        mainActivity?.pipHandler = { action ->
            val current = vm.playback.value
            when (action) {
                "previous" -> {
                    // Previous and next only switch channels for direct live; replay and on-demand
                    // content ignore them.
                    if (current?.row?.kind == "LIVE" && current.replayProgramme == null) vm.adjacent(false)
                }
                "toggle" -> {
                    // Toggle is ignored while no source is set; otherwise it records the opposite
                    // of the player's playWhenReady as a manual choice and applies what the
                    // intention then reports.
                    if (current?.request != null) {
                        current.intention.manual(!player.playWhenReady)
                        player.playWhenReady = current.intention.playWhenReady
                    }
                }
                "next" -> {
                    if (current?.row?.kind == "LIVE" && current.replayProgramme == null) vm.adjacent(true)
                }
            }
        }
        // Leaving the screen removes the handler and turns PiP off entirely.
        onDispose {
            mainActivity?.pipHandler = null
            mainActivity?.configurePip(available = false, isLive = false, playing = false, automatic = false)
        }
    }
    // Picture-in-Picture is only offered while playback has a source and no error.
    LaunchedEffect(mainActivity, state.trace.id, state.request != null, state.error.isEmpty(), playerError.isEmpty(), isDirectLive, pipPlaying, automaticPip) {
        // Positional arguments are availability, live flag, playing and automatic PiP, in that
        // order; the effect keys are the boolean results themselves, so it reruns only when one of
        // them flips.
        mainActivity?.configurePip(
            state.request != null && state.error.isEmpty() && playerError.isEmpty(),
            isDirectLive,
            pipPlaying,
            automaticPip,
        )
    }
    // Text tracks are disabled through track selection while subtitles are off; buildUpon keeps
    // every other selection parameter.
    LaunchedEffect(player, subtitlesEnabled) {
        player.trackSelectionParameters =
            player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .build()
    }
    // Keyed by trace id as well, so each new attempt gets the rate applied again.
    LaunchedEffect(player, state.trace.id, playbackSpeed) {
        // Live broadcasts always play at normal rate.
        player.playbackParameters =
            PlaybackParameters(if (state.row.kind == "LIVE") 1f else playbackSpeed)
    }
    // Callbacks created once (the forwarding controls, listener and lifecycle observer) read the
    // newest PlaybackState through this holder instead of the state captured when they were built.
    val latestState = rememberUpdatedState(state)

    // Player handed to the PlayerView: user play/pause is recorded as the playback intent.
    val controls =
        remember(player) {
            // PlayerView's play and pause buttons land here, so the user's choice is stored in the
            // intention first and the player then gets intention.playWhenReady, which may differ
            // from the requested value.
            object : ForwardingPlayer(player) {
                override fun play() = setPlayWhenReady(true)
                override fun pause() = setPlayWhenReady(false)
                override fun setPlayWhenReady(value: Boolean) {
                    latestState.value.intention.manual(value)
                    player.playWhenReady = latestState.value.intention.playWhenReady
                    latestState.recordSnapshot(player, PlaybackTrace.Event.MANUAL)
                }
            }
        }
    // Distinguishes a freshly created player from one reused by a later attempt.
    val createdFor = remember(activity) { state.trace.id }
    // All retry callbacks are posted here so onDispose can remove them together.
    val mainHandler = remember(activity) { Handler(Looper.getMainLooper()) }
    val intention = state.intention
    val request = state.request
    // Runs for each new attempt and again when its request arrives; the previous run's onDispose
    // saves its position before this one stops the player.
    DisposableEffect(player, state.trace.id, request) {
        val trace = state.trace
        // The intention is pointed at this attempt and told whether the screen is at least STARTED
        // before its playWhenReady is read below.
        intention.select(trace.id)
        intention.lifecycle(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        // A remembered player position takes precedence over the stored resume point.
        val resume = if (intention.position >= 0L) intention.position else state.resumePosition
        trace.mark(
            if (createdFor == trace.id) {
                PlaybackTrace.Stage.PLAYER_CREATED
            } else {
                PlaybackTrace.Stage.PLAYER_REUSED
            },
        )

        val listener =
            object : AnalyticsListener {
                // With an empty timeline the player's current item decides; otherwise the event's
                // window must exist and carry this attempt's media id, so late events from the
                // cleared item are ignored.
                private fun AnalyticsListener.EventTime.matches(): Boolean = if (timeline.isEmpty()) {
                    player.currentMediaItem?.mediaId == trace.id
                } else {
                    windowIndex in 0 until timeline.windowCount &&
                        timeline.getWindow(windowIndex, Timeline.Window()).mediaItem.mediaId == trace.id
                }

                override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, playbackState: Int) {
                    if (!eventTime.matches()) return
                    latestState.recordSnapshot(player, PlaybackTrace.Event.STATE, trace = trace)
                    // At READY or ENDED the intention is asked, from the resume point, current
                    // position, duration and whether playback ended, whether to restart; when it
                    // says yes the item seeks to 0 and the intended playWhenReady is reapplied.
                    if (playbackState in setOf(Player.STATE_READY, Player.STATE_ENDED) &&
                        intention.restartFinishedResume(
                            resume,
                            player.currentPosition,
                            player.duration,
                            playbackState == Player.STATE_ENDED
                        )
                    ) {
                        player.seekTo(0)
                        player.playWhenReady = intention.playWhenReady
                    }
                    // READY marks the stage and each BUFFERING transition is reported to the
                    // trace.
                    if (playbackState == Player.STATE_READY) trace.mark(PlaybackTrace.Stage.READY)
                    if (playbackState == Player.STATE_BUFFERING) trace.buffering()
                }

                override fun onPlayWhenReadyChanged(
                    eventTime: AnalyticsListener.EventTime,
                    playWhenReady: Boolean,
                    reason: Int
                ) {
                    if (eventTime.matches()) {
                        latestState.recordSnapshot(
                            player,
                            PlaybackTrace.Event.PLAY_READY,
                            reason = reason,
                            trace = trace
                        )
                    }
                }

                override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
                    if (eventTime.matches()) latestState.recordSnapshot(
                        player,
                        PlaybackTrace.Event.PLAYING,
                        trace = trace
                    )
                }

                override fun onPlaybackSuppressionReasonChanged(
                    eventTime: AnalyticsListener.EventTime,
                    playbackSuppressionReason: Int
                ) {
                    if (eventTime.matches()) latestState.recordSnapshot(
                        player,
                        PlaybackTrace.Event.SUPPRESSION,
                        trace = trace
                    )
                }

                // Transitions carry the new item directly, so its media id is compared instead of
                // using matches().
                override fun onMediaItemTransition(
                    eventTime: AnalyticsListener.EventTime,
                    mediaItem: MediaItem?,
                    reason: Int
                ) {
                    if (mediaItem?.mediaId == trace.id) latestState.recordSnapshot(
                        player,
                        PlaybackTrace.Event.MEDIA,
                        reason = reason,
                        trace = trace
                    )
                }

                // An empty timeline means nothing of this attempt is loaded yet, so such frames
                // are not counted as the first frame.
                override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
                    if (eventTime.timeline.isEmpty() || !eventTime.matches()) return
                    trace.firstFrame()
                    vm.playbackFrame(trace.id)
                    // Progress is saved only while this attempt is still the current one, so a
                    // late frame does not overwrite another row's progress.
                    if (latestState.value.trace.id == trace.id) vm.saveProgress(state.row, player.currentPosition)
                }

                // Only media and manifest loads are reported; started loads carry no duration or
                // byte count.
                override fun onLoadStarted(
                    eventTime: AnalyticsListener.EventTime,
                    loadEventInfo: LoadEventInfo,
                    mediaLoadData: MediaLoadData
                ) {
                    if (eventTime.matches() && mediaLoadData.dataType in setOf(
                            C.DATA_TYPE_MEDIA,
                            C.DATA_TYPE_MANIFEST
                        )
                    ) {
                        vm.playbackLoad(
                            trace.id,
                            manifest = mediaLoadData.dataType == C.DATA_TYPE_MANIFEST
                        )
                    }
                }

                // Completed loads add their duration and byte count to the same report kind as the
                // matching start.
                override fun onLoadCompleted(
                    eventTime: AnalyticsListener.EventTime,
                    loadEventInfo: LoadEventInfo,
                    mediaLoadData: MediaLoadData
                ) {
                    if (eventTime.matches() && mediaLoadData.dataType in setOf(
                            C.DATA_TYPE_MEDIA,
                            C.DATA_TYPE_MANIFEST
                        )
                    ) {
                        vm.playbackLoad(
                            trace.id,
                            manifest = mediaLoadData.dataType == C.DATA_TYPE_MANIFEST,
                            millis = loadEventInfo.loadDurationMs,
                            bytes = loadEventInfo.bytesLoaded
                        )
                    }
                }

                // Errors are handled in a fixed order: failure context, a labelled HTTP failure, a
                // retry, a nested playlist, a single HLS replay, and finally a generic message.
                // For example, ERROR_CODE_IO_BAD_HTTP_STATUS with no HTTP label and beginRetry()
                // true schedules a rebuild after retryCount × 500 ms and shows no message.
                override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
                    if (!eventTime.matches()) return
                    trace.failureContext(
                        error.errorCodeName,
                        (error as? ExoPlaybackException)?.type,
                        error.cause
                    )
                    // A labelled HTTP failure ends the attempt here, before the retry branch is
                    // considered.
                    val http = trace.httpErrorLabel()
                    if (http != null) {
                        trace.error(error.errorCode)
                        playerError = "Não foi possível reproduzir este conteúdo ($http · ${error.errorCode}). [etapa: reprodução]"
                        return
                    }
                    // Only bad HTTP status and decoding failures are retried, and only while
                    // beginRetry() returns true; once it returns false the error falls through to
                    // the checks below.
                    if (error.errorCode in setOf(
                            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                            PlaybackException.ERROR_CODE_DECODING_FAILED
                        ) && trace.beginRetry()
                    ) {
                        retryPlayAfterBackoff(
                            state,
                            trace,
                            mainHandler,
                            latestState,
                            player,
                            context,
                            resume,
                            intention
                        )
                        return
                    }
                    trace.error(error.errorCode)
                    // A body that is itself a list of channels is reported as a wrong entry rather
                    // than retried.
                    if (trace.bodyIsNestedPlaylist()) {
                        playerError =
                            "Não é possível reproduzir esta entrada (a entrada aponta para outra lista de canais, não para um stream · ${error.errorCode}). [etapa: reprodução]"
                        return
                    }
                    // The body is an HLS playlist the container parser rejected: replay it once as HLS.
                    if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED &&
                        trace.bodyIsHlsPlaylist() &&
                        !resumedAsHls
                    ) {
                        // Keyed to the trace id, so at most one HLS replay happens per attempt; a
                        // second parsing failure falls through to the message below.
                        resumedAsHls = true
                        trace.mark(PlaybackTrace.Stage.PLAYER_REUSED)
                        val req = state.request
                        if (req != null) {
                            // The MIME type is forced to HLS whatever the URL extension, and the
                            // media id stays the trace id so this listener keeps matching.
                            val mediaItem = MediaItem.Builder()
                                .setUri(req.url)
                                .setMediaId(trace.id)
                                .setMimeType(MimeTypes.APPLICATION_M3U8)
                                .build()
                            player.stop()
                            player.clearMediaItems()
                            val factory = DefaultMediaSourceFactory(
                                DiagnosingDataSourceFactory(
                                    DefaultDataSource.Factory(
                                        context,
                                        OkHttpDataSource.Factory(
                                            playbackHttp(req, trace.listener) { trace.inUse() }
                                        ).setDefaultRequestProperties(effectivePlaybackHeaders(req))
                                    ),
                                    trace
                                )
                            )
                            player.setMediaSource(factory.createMediaSource(mediaItem), resume)
                            player.playWhenReady = intention.playWhenReady
                            player.prepare()
                            latestState.recordSnapshot(player, PlaybackTrace.Event.INTENT)
                            return
                        }
                    }
                    // An in-use provider gets its own message; otherwise an HLS body is labelled
                    // as HLS, else the trace's own stream label is used, and with no label the
                    // message carries only the error code.
                    playerError = when {
                        trace.isInUse() -> ProviderFailure.Reason.IN_USE.safeMessage
                        else -> (if (trace.bodyIsHlsPlaylist()) StreamClassification.causeLabel(StreamKind.HLS) else trace.streamCauseLabel())
                            ?.let { "Não foi possível reproduzir este conteúdo ($it · ${error.errorCode}). [etapa: reprodução]" }
                            ?: "Não foi possível reproduzir este conteúdo (${error.errorCode}). [etapa: reprodução]"
                    }
                }
            }
        // The listener is added before the previous item is cleared; matches() keeps that item's
        // events out.
        player.addAnalyticsListener(listener)
        // The player is emptied even when no request exists yet, so the previous content stops
        // while the progress indicator shows.
        player.stop()
        player.clearMediaItems()
        request?.let {
            trace.mark(PlaybackTrace.Stage.PLAYER)
            val headers = effectivePlaybackHeaders(it)
            val source =
                DiagnosingDataSourceFactory(
                    DefaultDataSource.Factory(
                        context,
                        OkHttpDataSource
                            .Factory(
                                playbackHttp(it, trace.listener) { trace.inUse() },
                            ).setDefaultRequestProperties(headers),
                    ),
                    trace,
                )
            player.setMediaSource(
                DefaultMediaSourceFactory(source).createMediaSource(
                    playbackMediaItem(it.url, trace.id),
                ),
                resume,
            )
            // Intent is applied before prepare, so a screen that is not STARTED prepares without
            // starting playback.
            trace.mark(PlaybackTrace.Stage.PREPARE)
            player.playWhenReady = intention.playWhenReady
            player.prepare()
            latestState.recordSnapshot(player, PlaybackTrace.Event.INTENT)
        }
        onDispose {
            // Pending retries belong to this attempt and must not run against the next one.
            mainHandler.removeCallbacksAndMessages(null)
            state.request?.also {
                // Position is kept only if the player still holds this attempt's item; retries and
                // the HLS replay reuse the same id, so they still qualify.
                if (player.currentMediaItem?.mediaId == trace.id) {
                    intention.rememberPosition(player.currentPosition)
                    vm.saveProgress(state.row, player.currentPosition)
                }
            }
            player.removeAnalyticsListener(listener)
        }
    }
    // Player-specific window chrome, restored when leaving playback.
    DisposableEffect(player) {
        val window = activity.window
        // The original keep-screen-on flag and cutout mode are captured so onDispose can put back
        // only what this effect changed.
        val originalKeepScreenOn =
            (
                window.attributes.flags and
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            ) != 0
        val originalCutoutMode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }

        // Content is laid out behind the system bars while the player is shown.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Render beside the camera cutout instead of enforcing a black
            // status-bar band.
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // Assigning the parameters back is what makes the window apply the new cutout mode.
            window.attributes = attributes
        }
        val controller =
            WindowCompat.getInsetsController(window, window.decorView)
        // Saved so the bar behaviour can be restored after playback.
        val previousBehavior = controller.systemBarsBehavior
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Start and resume re-hide the bars unless in PiP, mark the screen as visible to the
        // intention and reapply its playWhenReady; stop saves the position when a source exists.
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START,
                    Lifecycle.Event.ON_RESUME,
                    -> {
                        if (mainActivity?.inPip != true) {
                            controller.systemBarsBehavior =
                                WindowInsetsControllerCompat
                                    .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                            controller.hide(WindowInsetsCompat.Type.systemBars())
                        }
                        latestState.value.intention.lifecycle(true)
                        player.playWhenReady = latestState.value.intention.playWhenReady
                        latestState.recordSnapshot(
                            player,
                            if (event == Lifecycle.Event.ON_START) {
                                PlaybackTrace.Event.START
                            } else {
                                PlaybackTrace.Event.RESUME
                            },
                        )
                    }

                    Lifecycle.Event.ON_STOP -> {
                        latestState.value.request?.let {
                            latestState.value.intention.rememberPosition(player.currentPosition)
                            vm.saveProgress(latestState.value.row, player.currentPosition)
                        }
                        // Do not rewrite persisted user intent for a Picture-in-Picture
                        // platform lifecycle transition. Only a real backgrounding event
                        // pauses the player.
                        if (mainActivity?.inPip != true && !activity.isInPictureInPictureMode) {
                            latestState.value.intention.lifecycle(false)
                            player.playWhenReady = false
                        }
                        latestState.recordSnapshot(player, PlaybackTrace.Event.STOP)
                    }

                    else -> {}
                }
            }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // The effect is keyed on the player, which is kept per activity, so release happens
            // when this screen leaves composition; the player cannot play again afterwards.
            player.release()
            // Keep-screen-on is cleared only when it was not set before playback began.
            if (!originalKeepScreenOn) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.attributes =
                window.attributes.also { it.restoreDisplayCutoutMode(originalCutoutMode) }
            WindowCompat.setDecorFitsSystemWindows(window, false)
            controller.systemBarsBehavior = previousBehavior
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // Back closes the options, channel picker, guide and live overlay in that order of priority,
    // and only when none is open does it leave playback with the current position. In PiP the
    // handler is disabled.
    BackHandler(enabled = !inPip) {
        when {
            showOptions -> showOptions = false
            showChannels -> showChannels = false
            showGuide -> showGuide = false
            isDirectLive && liveOverlayVisible -> liveOverlayVisible = false
            else -> vm.closePlayback(player.currentPosition)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Direct live routes remote keys through a focusable key gate, so the
            // first press reveals the live overlay instead of reaching the player.
            .then(
                if (isDirectLive) {
                    // The key handler only reads the guide, channels and options flags, and only
                    // writes overlay visibility and the interaction counter.
                    Modifier
                        .focusRequester(liveInputFocus)
                        .onPreviewKeyEvent { event ->
                            if (
                                event.type == KeyEventType.KeyDown &&
                                !showGuide &&
                                !showChannels &&
                                !showOptions
                            ) {
                                // Center/Enter opens the overlay only while it is hidden; while it
                                // is shown, any key press counts as interaction.
                                if (
                                    !liveOverlayVisible &&
                                    (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
                                ) {
                                    // Opening the overlay consumes the key so it does not also
                                    // reach the player or a chip.
                                    liveOverlayVisible = true
                                    liveInteraction++
                                    return@onPreviewKeyEvent true
                                }
                                // While the overlay is visible the key is not consumed: it still
                                // reaches the focused chip and only restarts the hide timer.
                                if (liveOverlayVisible) liveInteraction++
                            }
                            false
                        }.focusable()
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The view is created once; its player is the forwarding controls, so native transport
        // buttons also go through the intention.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = controls
                    layoutParams =
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    setControllerVisibilityListener(
                        PlayerView.ControllerVisibilityListener { visibility ->
                            controllerVisible = visibility == View.VISIBLE
                        },
                    )
                    // Controls hide on their own after a touch interaction.
                    controllerShowTimeoutMs = 3500
                    // A touch on the video hides the controller when it is visible.
                    controllerHideOnTouch = true
                    setShowSubtitleButton(true)
                    // Next/previous are offered by Liga's own bar instead.
                    setShowNextButton(false)
                    setShowPreviousButton(false)
                    // The buffering spinner appears only while playback is wanted, not while
                    // paused.
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    (videoSurfaceView as? SurfaceView)?.holder?.addCallback(
                        object : SurfaceHolder.Callback {
                            // Surface events are traced as available on create, by the surface's
                            // validity on change and as gone on destroy.
                            override fun surfaceCreated(h: SurfaceHolder) =
                                latestState.recordSnapshot(player, PlaybackTrace.Event.SURFACE, available = true)
                            override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) =
                                latestState.recordSnapshot(player, PlaybackTrace.Event.SURFACE, available = h.surface.isValid)
                            override fun surfaceDestroyed(h: SurfaceHolder) =
                                latestState.recordSnapshot(player, PlaybackTrace.Event.SURFACE, available = false)
                        },
                    )
                    // The view takes focus when created, so remote keys reach the native
                    // controller first.
                    requestFocus()
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.player = controls
                it.resizeMode = PlayerDisplayPolicy.resizeMode(videoMode)
                val zoom = PlayerDisplayPolicy.zoomFactor(videoMode)
                it.videoSurfaceView?.scaleX = zoom
                it.videoSurfaceView?.scaleY = zoom
                // Keep native controls out of Guide/Channels: their directional
                // keys must navigate Liga's overlay, not collapse the player.
                it.useController = !inPip && !isDirectLive && !showGuide && !showChannels && !showOptions
                // An open overlay never shows the native controller.
                if (showGuide || showChannels || showOptions) it.hideController()
            },
            onRelease = { it.player = null },
        )

        // A tap anywhere on direct live toggles the info overlay.
        if (isDirectLive && !inPip && !showGuide && !showChannels && !showOptions) {
            // A full-size transparent layer above the video; with indication null a tap shows no
            // ripple, and the "player-live-tap-surface" tag lets tests find it.
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = tapInteraction,
                        indication = null,
                        onClick = {
                            liveOverlayVisible = !liveOverlayVisible
                            liveInteraction += 1
                        },
                    ).testTag("player-live-tap-surface"),
            )
        }

        // A spinner shows while no source has been resolved and no error has been reported.
        if (state.request == null && state.error.isEmpty()) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        // The state error takes precedence; the player's own error shows only while the state
        // error is blank.
        val message = state.error.ifBlank { playerError }
        if (message.isNotEmpty()) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(message)
                Spacer(modifier = Modifier.height(12.dp))
                // Retry starts a new attempt through the view model, replaying the same programme
                // when one was being replayed.
                Button(onClick = {
                    state.replayProgramme?.let { vm.playReplay(state.row, it) } ?: vm.play(state.row)
                }) { Text("Repetir") }
            }
        }

        // The live overlay also stays up while an error is shown or no source is ready, so the
        // exit and channel actions remain reachable.
        if (isDirectLive && !inPip && !showGuide && !showChannels && !showOptions &&
            (liveOverlayVisible || message.isNotEmpty() || state.request == null)
        ) {
            val guideNow = rememberGuideNow()
            // The current programme is the first whose start is not after now and whose end is
            // after now; the next one is the earliest entry starting after now.
            val nowProgramme = guide.firstOrNull { it.startsAt <= guideNow && it.endsAt > guideNow }
            val next = guide.filter { it.startsAt > guideNow }.minByOrNull { it.startsAt }
            // Remembered once so the pt-PT formatter is not rebuilt on every recomposition.
            val clock = remember { SimpleDateFormat("HH:mm", Locale("pt", "PT")) }
            // Elapsed fraction of the current programme.
            val currentProgress = nowProgramme?.let {
                ((guideNow - it.startsAt).toFloat() / (it.endsAt - it.startsAt).coerceAtLeast(1L))
                    .coerceIn(0f, 1f)
            } ?: 0f
            BoxWithConstraints(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.78f),
                                Color.Black.copy(alpha = 0.96f),
                            ),
                        ),
                    ).navigationBarsPadding()
                    .testTag("player-live-info-bottom"),
            ) {
                // The compact layout applies when the bar is under 670 dp wide or under 320 dp
                // high.
                val compactEpg = maxWidth < 670.dp || maxHeight < 320.dp
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = if (compactEpg) 14.dp else 26.dp)
                        .padding(top = 28.dp, bottom = if (compactEpg) 9.dp else 16.dp),
                    verticalArrangement = Arrangement.spacedBy(if (compactEpg) 5.dp else 9.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            state.row.name,
                            style = if (compactEpg) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                            color = Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            "  ● DIRECTO",
                            style = MaterialTheme.typography.labelSmall,
                            color = LigaPalette.accent,
                            modifier = Modifier.padding(end = 10.dp),
                        )
                        // The star flips locally right after the view model is told, and the click
                        // counts as interaction so the overlay stays up.
                        PlayerBarChip(
                            if (favourited) "★" else "☆",
                            selected = favourited,
                            description = if (favourited) {
                                "Remover dos favoritos"
                            } else {
                                "Adicionar aos favoritos"
                            },
                            onClick = {
                                vm.favourite(state.row)
                                favourited = !favourited
                                liveInteraction++
                            },
                        )
                        // The PiP chip appears only when the activity supports PiP and a source
                        // exists.
                        if (mainActivity?.supportsPip() == true && state.request != null) {
                            PlayerBarChip("PiP", onClick = { mainActivity.openPip() })
                        }
                        PlayerBarChip("Sair", onClick = { vm.closePlayback(player.currentPosition) })
                    }
                    if (nowProgramme != null) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                nowProgramme.title,
                                style = if (compactEpg) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.titleMedium,
                                color = Color.White,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                "${clock.format(Date(nowProgramme.startsAt))} – ${clock.format(Date(nowProgramme.endsAt))}",
                                style = MaterialTheme.typography.labelMedium,
                                color = Color.White.copy(0.82f),
                                modifier = Modifier.padding(start = 12.dp),
                            )
                        }
                        LinearProgressIndicator(
                            progress = { currentProgress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(3.dp)
                                .testTag("player-live-epg-progress"),
                            color = LigaPalette.accent,
                            trackColor = Color.White.copy(0.22f),
                        )
                        // Whole minutes by integer division: 90 s left shows 1 min, and a
                        // programme already past its end shows 0.
                        Text(
                            "${clock.format(Date(guideNow))}  ·  ${(nowProgramme.endsAt - guideNow).coerceAtLeast(0) / 60000} min restantes",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(0.78f),
                        )
                    } else {
                        Text(
                            "Sem informação EPG para o programa actual.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(0.8f),
                        )
                    }
                    Text(
                        if (next != null) {
                            "A seguir: ${next.title} · ${clock.format(Date(next.startsAt))}"
                        } else {
                            "Próximo programa ainda não disponível no EPG."
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White.copy(0.78f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The action row scrolls horizontally so narrow screens keep all five chips
                    // reachable.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .testTag("player-live-actions"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PlayerBarChip(
                            if (compactEpg) "‹ Anterior" else "‹ Canal anterior",
                            onClick = { vm.adjacent(false) },
                        )
                        PlayerBarChip(
                            if (compactEpg) "Seguinte ›" else "Canal seguinte ›",
                            onClick = { vm.adjacent(true) },
                        )
                        // Carries the live actions focus requester, so this chip takes focus each
                        // time the overlay is shown.
                        PlayerBarChip(
                            "Canais",
                            onClick = { showChannels = true },
                            modifier = Modifier.focusRequester(liveActionsFocus),
                        )
                        PlayerBarChip("Guia", onClick = { showGuide = true })
                        PlayerBarChip("Mais", onClick = { showOptions = true })
                    }
                }
            }
        }

        // The top bar follows the native controller's visibility, and also stays while an error is
        // shown or the source is still missing.
        if (!isDirectLive && !inPip && !showGuide && !showChannels && !showOptions &&
            (controllerVisible || message.isNotEmpty() || state.request == null)
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopStart)
                        .background(Color.Black.copy(alpha = 0.64f))
                        .statusBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                PlayerBarChip(
                    label = "Sair",
                    onClick = { vm.closePlayback(player.currentPosition) },
                )
                Text(
                    state.row.name,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (state.row.kind == "LIVE") {
                    PlayerBarChip(
                        label = "Guia",
                        onClick = { showGuide = true },
                    )
                }
                // Progress of the current episode is saved before the next one starts.
                if (state.row.kind == "EPISODE" && nextEpisode != null) {
                    PlayerBarChip(
                        label = if (compactPlayerBar) "Epis\u00f3dio \u203a" else "Pr\u00f3ximo epis\u00f3dio",
                        description = "Pr\u00f3ximo epis\u00f3dio",
                        onClick = {
                            vm.saveProgress(state.row, player.currentPosition)
                            vm.play(nextEpisode!!)
                        },
                    )
                }
                if (mainActivity?.supportsPip() == true && state.request != null) {
                    PlayerBarChip(
                        label = "PiP",
                        onClick = { mainActivity.openPip() },
                    )
                }
                PlayerBarChip(
                    label = "Op\u00e7\u00f5es",
                    onClick = { showOptions = true },
                )
            }
        }
        // Artwork for the row is collected from the view model while the guide is open.
        if (!inPip && showGuide && state.row.kind == "LIVE") {
            val artwork: Bitmap? by vm.artworkRowState(state.row).collectAsState()
            PlayerGuideOverlay(
                channel = state.row.name,
                logo = artwork,
                guide = guide,
                archiveSupported = replaySupported,
                playingReplay = state.replayProgramme != null,
                onClose = { showGuide = false },
                onWatchProgramme = { programme ->
                    showGuide = false
                    vm.playReplay(state.row, programme)
                },
                onReturnToLive = {
                    showGuide = false
                    if (state.replayProgramme != null) vm.play(state.row)
                },
                onDay = { day -> vm.loadPlayerArchivedGuideDay(state.row, day) },
            )
        }
        if (!inPip && showChannels && state.row.kind == "LIVE") {
            PlayerChannelPicker(
                vm = vm,
                current = state.row,
                onDismiss = { showChannels = false },
                onSwitch = { target ->
                    showChannels = false
                    if (playerCanSwitchChannel(state.row, target)) vm.play(target)
                },
            )
        }
        // Video mode and automatic PiP are written to preferences; subtitles and speed stay in
        // memory only.
        if (!inPip && showOptions) {
            PlayerOptionsOverlay(
                isLive = state.row.kind == "LIVE",
                videoMode = videoMode,
                subtitlesEnabled = subtitlesEnabled,
                playbackSpeed = playbackSpeed,
                autoPip = automaticPip,
                pipSupported = activity is MainActivity && activity.supportsPip(),
                onVideoMode = {
                    videoMode = it
                    playerPrefs.edit().putString("video_mode", it).apply()
                },
                onAutoPip = {
                    automaticPip = it
                    playerPrefs.edit().putBoolean("auto_pip", it).apply()
                },
                onPip = {
                    showOptions = false
                    mainActivity?.openPip()
                },
                onSubtitlesEnabled = { subtitlesEnabled = it },
                onPlaybackSpeed = { playbackSpeed = it },
                onChannels = {
                    showOptions = false
                    showChannels = true
                },
                onDismiss = { showOptions = false },
            )
        }
    }
}

/**
 * A Text styled as a focusable, clickable chip; focus or selection turns it accent-coloured, and
 * focus alone widens the border from 1 dp to 2 dp. The accessibility description defaults to the
 * label, so icon labels such as the star pass a spoken description instead. The minimum size of 42
 * dp keeps short labels large enough to hit.
 */
@Composable
internal fun PlayerBarChip(
    label: String,
    selected: Boolean = false,
    description: String = label,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Updated from onFocusChanged and local to each chip.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Text(
        label,
        modifier =
            modifier
                .padding(horizontal = 3.dp)
                .clip(shape)
                .background(
                    if (focused || selected) {
                        LigaPalette.accent.copy(alpha = 0.17f)
                    } else {
                        Color.White.copy(alpha = 0.06f)
                    },
                ).border(
                    if (focused) 2.dp else 1.dp,
                    if (focused || selected) {
                        LigaPalette.accent
                    } else {
                        Color.White.copy(alpha = 0.14f)
                    },
                    shape,
                ).semantics(mergeDescendants = false) {
                    contentDescription = description
                }.clickable(onClick = onClick)
                .onFocusChanged { focused = it.isFocused }
                .defaultMinSize(minWidth = 42.dp, minHeight = 42.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (focused || selected) LigaPalette.accent else Color.White,
        style = MaterialTheme.typography.labelLarge,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
