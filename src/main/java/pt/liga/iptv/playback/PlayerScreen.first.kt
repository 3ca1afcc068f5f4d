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

/**
 * This only changes the field. The caller must write the attributes back to the window for the
 * change to apply.
 */
internal fun restoreDisplayCutoutMode(
    attributes: WindowManager.LayoutParams,
    originalMode: Int,
) {
    attributes.layoutInDisplayCutoutMode = originalMode
}

private fun playbackMediaItem(
    url: String,
    mediaId: String,
): MediaItem =
    MediaItem
        .Builder()
        .setUri(url)
        .setMediaId(mediaId)
        .apply {
            // The extension is read from the path with the query and fragment stripped. For
            // example, ".../1.M3U8?t=x" becomes ".../1.m3u8", which selects HLS.
            val path =
                url
                    .substringBefore('?')
                    .substringBefore('#')
                    .lowercase(Locale.ROOT)
            // Any other extension leaves the MIME type unset, so the media source factory infers
            // the format itself.
            when {
                path.endsWith(".m3u8") -> setMimeType(MimeTypes.APPLICATION_M3U8)
                path.endsWith(".ts") -> setMimeType(MimeTypes.VIDEO_MP2T)
                path.endsWith(".mp4") -> setMimeType(MimeTypes.VIDEO_MP4)
                path.endsWith(".flv") -> setMimeType(MimeTypes.VIDEO_FLV)
            }
        }.build()

internal fun effectivePlaybackHeaders(request: PlaybackRequest): Map<String, String> =
    DefaultHttpHeaders
        .withPlayerUserAgent(request.headers)
        .toMutableMap()
        .apply {
            // The caller's own Accept-Encoding is kept, whatever its letter case. Otherwise
            // identity is sent, and an explicit value stops OkHttp from adding gzip on its own.
            if (request.headers.keys.none { it.equals("Accept-Encoding", true) }) {
                put("Accept-Encoding", "identity")
            }
        }

@Composable
fun PlayerScreen(
    state: PlaybackState,
    vm: LigaViewModel,
) {
    val context = LocalContext.current
    // The cast throws unless the screen is hosted directly in an Activity context.
    val activity = context as Activity
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // These values reset with each attempt. Subtitle choice is not keyed and lasts for the whole
    // screen.
    var playerError by remember(state.trace.id) { mutableStateOf("") }
    var resumedAsHls by remember(state.trace.id) { mutableStateOf(false) }
    var showGuide by remember(state.trace.id) { mutableStateOf(false) }
    var showChannels by remember(state.trace.id) { mutableStateOf(false) }
    var showOptions by remember(state.trace.id) { mutableStateOf(false) }
    var subtitlesEnabled by remember { mutableStateOf(true) }
    var playbackSpeed by remember(state.trace.id) { mutableFloatStateOf(1f) }
    val playerPrefs =
        remember(activity) {
            activity.getSharedPreferences("liga_player_ui", Context.MODE_PRIVATE)
        }
    // A missing or unknown stored mode falls back to "fit".
    var videoMode by remember {
        mutableStateOf(
            playerPrefs
                .getString("video_mode", "fit")
                .takeIf { it in setOf("fit", "fill", "stretch", "zoom") } ?: "fit",
        )
    }
    var automaticPip by remember { mutableStateOf(playerPrefs.getBoolean("auto_pip", false)) }
    val inPip = (activity as? MainActivity)?.inPip == true
    val compactPlayerBar = LocalConfiguration.current.screenWidthDp < 600

    var pipPlaying by remember { mutableStateOf(false) }
    var controllerVisible by remember { mutableStateOf(true) }
    // Live playback behaves like an unscrubbable broadcast. A replay source
    // keeps the normal player controls.
    val isDirectLive = state.row.kind == "LIVE" && state.replayProgramme == null
    // Minimal auto-hiding overlay for direct-live playback.
    var liveOverlayVisible by remember(state.trace.id) { mutableStateOf(true) }
    // This counter carries no meaning beyond restarting the auto-hide timer whenever it changes.
    var liveInteraction by remember(state.trace.id) { mutableIntStateOf(0) }
    val liveInputFocus = remember { FocusRequester() }
    val liveActionsFocus = remember { FocusRequester() }
    val tapInteraction = remember { MutableInteractionSource() }
    // Any change to a key restarts the 8-second countdown, so incrementing liveInteraction
    // postpones hiding. While an overlay is open, the countdown does not run.
    LaunchedEffect(isDirectLive, liveOverlayVisible, liveInteraction, showGuide, showChannels, showOptions) {
        if (isDirectLive && liveOverlayVisible && !showGuide && !showChannels && !showOptions) {
            delay(8_000)
            liveOverlayVisible = false
        }
    }
    LaunchedEffect(isDirectLive, liveOverlayVisible, showGuide, showChannels, showOptions) {
        // Direct live keeps focus on the live actions while the overlay is shown,
        // otherwise on the transparent key interceptor.
        if (isDirectLive && !inPip && !showGuide && !showChannels && !showOptions) {
            // Focus goes to the actions while the overlay is visible, and otherwise to the key
            // gate. This way the first remote press always lands somewhere.
            if (liveOverlayVisible) liveActionsFocus.requestFocus() else liveInputFocus.requestFocus()
        }
    }
    var favourited by remember(state.row.id) { mutableStateOf(false) }
    LaunchedEffect(state.row.id) { favourited = vm.isFavourite(state.row) }
    val guide by vm.guide.collectAsState()
    val replaySupported by produceState(false, state.row.sourceId, state.row.generation, state.row.id) {
        value = vm.replayAvailableFor(state.row)
    }
    // Short buffer durations with a bounded byte target.
    val player =
        remember(activity) {
            // Playback keeps at least 5 s and at most 15 s buffered. It starts after 1 s, and
            // resumes after 1.5 s following a rebuffer. Loading also stops at 16 × 1024 × 1024 =
            // 16 777 216 bytes, even below the 5 s minimum, because time does not take priority
            // over size.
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
    val nextEpisode by produceState<ContentEntity?>(null, state.row.id, state.row.generation, state.row.kind) {
        value = if (state.row.kind == "EPISODE") vm.nextEpisode(state.row) else null
    }
    DisposableEffect(player) {
        val observer =
            object : Player.Listener {
                override fun onPlayWhenReadyChanged(
                    playWhenReady: Boolean,
                    reason: Int,
                ) {
                    pipPlaying = playWhenReady
                }
            }
        // The flag is seeded from the player before the listener is added, so PiP starts with the
        // correct play state.
        pipPlaying = player.playWhenReady
        player.addListener(observer)
        onDispose { player.removeListener(observer) }
    }
    val mainActivity = activity as? MainActivity
    DisposableEffect(mainActivity, player, vm) {
        mainActivity?.setPipHandler { action ->
            val current = vm.playback.value
            when (action) {
                "previous" -> {
                    // Previous and next only switch channels for direct live. On other content
                    // they do nothing, as do unknown actions.
                    if (current?.row?.kind == "LIVE" && current.replayProgramme == null) vm.adjacent(false)
                }
                "toggle" -> {
                    if (current?.request != null) {
                        // The manual intent is updated first, and then the intention's resulting
                        // value is applied. The intention can therefore decide the final
                        // playWhenReady.
                        current.intention.manual(!player.playWhenReady)
                        player.playWhenReady = current.intention.playWhenReady
                    }
                }
                "next" -> {
                    if (current?.row?.kind == "LIVE" && current.replayProgramme == null) vm.adjacent(true)
                }
            }
        }
        onDispose { mainActivity?.setPipHandler(null) }
    }
    // Picture-in-Picture is only offered while playback has a source and no error.
    LaunchedEffect(mainActivity, state.trace.id, state.request != null, state.error.isEmpty(), playerError.isEmpty(), isDirectLive, pipPlaying, automaticPip) {
        mainActivity?.configurePip(
            state.request != null && state.error.isEmpty() && playerError.isEmpty(),
            isDirectLive,
            pipPlaying,
            automaticPip,
        )
    }
    LaunchedEffect(player, subtitlesEnabled) {
        player.trackSelectionParameters =
            player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .build()
    }
    // Only kind is checked, so a replay of a live row also plays at 1×.
    LaunchedEffect(player, state.trace.id, playbackSpeed) {
        // Live broadcasts always play at normal rate.
        player.playbackParameters =
            PlaybackParameters(if (state.row.kind == "LIVE") 1f else playbackSpeed)
    }
    // Callbacks that outlive a composition read the latest state through this, rather than the
    // state they captured.
    val latestState = rememberUpdatedState(state)

    // Records the player state for an attempt that is still the current one.
    fun snapshot(
        player: ExoPlayer,
        event: PlaybackTrace.Event,
        reason: Int = -1,
        surface: Int = -1,
        attempt: PlaybackTrace = latestState.value.trace,
    ) {
        // A snapshot from an attempt that is no longer current is dropped, so late callbacks
        // cannot pollute the newer trace.
        if (latestState.value.trace.id != attempt.id) return
        attempt.state(
            event,
            player.playWhenReady,
            player.isPlaying,
            player.playbackState,
            player.playbackSuppressionReason,
            reason,
            surface,
        )
    }

    // Player handed to the PlayerView: user play/pause is recorded as the playback intent.
    val controls =
        remember(player) {
            // Only play and pause are intercepted. Seeks and other commands reach the player
            // unrecorded.
            object : ForwardingPlayer(player) {
                override fun play() {
                    latestState.value.intention.manual(true)
                    super.play()
                }

                override fun pause() {
                    latestState.value.intention.manual(false)
                    super.pause()
                }
            }
        }
    // Distinguishes a freshly created player from one reused by a later attempt.
    val createdFor = remember(activity) { state.trace.id }
    val mainHandler = remember(activity) { Handler(Looper.getMainLooper()) }
    val intention = state.intention
    val request = state.request
    // This effect is disposed before the next attempt's effect starts. Disposal stores the
    // position in the intention, and the new attempt reads that position back as its resume point.
    DisposableEffect(player, state.trace.id, request) {
        val trace = state.trace
        // The attempt is selected before the lifecycle flag and the position are read, so both
        // apply to this trace.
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

        // Rebuilds the source for this attempt after a delay growing with each retry.
        fun retryPlayAfterBackoff() {
            // The retry is skipped if the captured state has no request.
            val retryRequest = state.request ?: return
            // The delay grows with the trace's retry count. For example, a count of 3 gives 1 500
            // ms and a count of 0 retries at once.
            val backoffMs = trace.retryCount() * 500L
            mainHandler.postDelayed(
                {
                    // The runnable can fire after the screen has moved on to another attempt. In
                    // that case it must not touch the player.
                    if (latestState.value.trace.id != state.trace.id) return@postDelayed
                    player.stop()
                    player.clearMediaItems()
                    val network =
                        OkHttpDataSource
                            .Factory(
                                playbackHttp(retryRequest, trace.listener) { trace.inUse() },
                            ).setDefaultRequestProperties(effectivePlaybackHeaders(retryRequest))
                    val diagnosing =
                        DiagnosingDataSourceFactory(
                            DefaultDataSource.Factory(context, network),
                            trace,
                        )
                    // The source is rebuilt at the resume point taken when the effect started, not
                    // at the position where the error happened.
                    player.setMediaSource(
                        DefaultMediaSourceFactory(diagnosing).createMediaSource(
                            playbackMediaItem(retryRequest.url, trace.id),
                        ),
                        resume,
                    )
                    player.playWhenReady = intention.playWhenReady
                    player.prepare()
                },
                backoffMs,
            )
        }

        val listener =
            object : AnalyticsListener {
                override fun onPlayerError(
                    eventTime: AnalyticsListener.EventTime,
                    error: PlaybackException,
                ) {
                    // Only the first player error of an attempt triggers an automatic rebuild,
                    // because the flag is keyed to the trace id. A second error in the same
                    // attempt is shown as the message instead. Errors from an older attempt are
                    // ignored.
                    if (latestState.value.trace.id != trace.id) return
                    if (!resumedAsHls) {
                        resumedAsHls = true
                        retryPlayAfterBackoff()
                    } else {
                        playerError = error.message ?: error.errorCodeName
                    }
                }
            }
        player.addAnalyticsListener(listener)
        // The previous media is cleared even when the request is still null. This stops an old
        // stream from playing while the new source loads.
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
            trace.mark(PlaybackTrace.Stage.PREPARE)
            // The intent is applied before prepare, so a paused or backgrounded attempt buffers
            // without starting playback.
            player.playWhenReady = intention.playWhenReady
            player.prepare()
            snapshot(player, PlaybackTrace.Event.INTENT)
        }
        onDispose {
            // Passing null cancels every pending retry on this handler, so a backoff posted by
            // this attempt cannot rebuild a source after it ends.
            mainHandler.removeCallbacksAndMessages(null)
            player.removeAnalyticsListener(listener)
            // Progress is saved only when the attempt had a request, so an attempt that never
            // loaded cannot overwrite it with position 0.
            if (state.request != null) {
                intention.rememberPosition(player.currentPosition)
                vm.saveProgress(state.row, player.currentPosition)
            }
        }
    }
    // Player-specific window chrome, restored when leaving playback.
    DisposableEffect(player) {
        val window = activity.window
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

        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Render beside the camera cutout instead of enforcing a black
            // status-bar band.
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // Writing the attributes back makes the window apply the changed cutout mode.
            window.attributes = attributes
        }
        val controller =
            WindowCompat.getInsetsController(window, window.decorView)
        val previousBehavior = controller.systemBarsBehavior
        controller.systemBarsBehavior =
            WindowInsetsCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    // System bars can come back while the activity is away, so they are hidden
                    // again on every start and resume, except in PiP.
                    Lifecycle.Event.ON_START,
                    Lifecycle.Event.ON_RESUME,
                    -> {
                        // The bars are left alone in PiP, because the PiP window has no system
                        // bars to manage.
                        if (mainActivity?.inPip != true) {
                            controller.systemBarsBehavior =
                                WindowInsetsControllerCompat
                                    .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                            controller.hide(WindowInsetsCompat.Type.systemBars())
                        }
                        latestState.value.intention.lifecycle(true)
                        player.playWhenReady = latestState.value.intention.playWhenReady
                        snapshot(
                            player,
                            if (event == Lifecycle.Event.ON_START) {
                                PlaybackTrace.Event.START
                            } else {
                                PlaybackTrace.Event.RESUME
                            },
                        )
                    }

                    Lifecycle.Event.ON_STOP -> {
                        // Progress is saved on every stop, including PiP transitions, before
                        // deciding whether to pause.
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
                        snapshot(player, PlaybackTrace.Event.STOP)
                    }

                    else -> {}
                }
            }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            if (originalKeepScreenOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                restoreDisplayCutoutMode(window.attributes, originalCutoutMode)
                // Reassigning the same attributes object is what makes the restored cutout mode
                // take effect.
                window.attributes = window.attributes
            }
            WindowCompat.setDecorFitsSystemWindows(window, true)
            controller.systemBarsBehavior = previousBehavior
            // The player is remembered per activity and shared by every attempt, so it is released
            // here, when the window chrome is torn down.
            player.release()
        }
    }
    // Back closes the innermost layer first: options, channels, guide, then the live overlay. Only
    // after that does it close playback with the current position.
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
                    // A key-down while the overlay is hidden only reveals it and is consumed.
                    // While the overlay is visible, key-downs are counted as interaction and
                    // passed on. Key-ups always pass through, and all keys pass through while an
                    // overlay is open.
                    Modifier
                        .focusRequester(liveInputFocus)
                        .onPreviewKeyEvent { event ->
                            if (showGuide || showChannels || showOptions || event.type != KeyEventType.KeyDown) {
                                false
                            } else if (!liveOverlayVisible) {
                                liveOverlayVisible = true
                                liveInteraction += 1
                                true
                            } else {
                                liveInteraction += 1
                                false
                            }
                        }.focusable()
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    // The forwarding player is given to the view so that play and pause from the
                    // native controls are recorded as the user's intent.
                    this.player = controls
                    layoutParams =
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    // Controller visibility decides whether the top bar is drawn for non-live
                    // content.
                    setControllerVisibilityListener(
                        PlayerView.ControllerVisibilityListener { visibility ->
                            controllerVisible = visibility == View.VISIBLE
                        },
                    )
                    // Controls hide on their own after a touch interaction.
                    controllerShowTimeoutMs = 3500
                    controllerHideOnTouch = true
                    setShowSubtitleButton(true)
                    // Next/previous are offered by Liga's own bar instead.
                    setShowNextButton(false)
                    setShowPreviousButton(false)
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    (videoSurfaceView as? SurfaceView)?.holder?.addCallback(
                        object : SurfaceHolder.Callback {
                            // A newly created surface reapplies the current intent, so a paused
                            // attempt stays paused and a playing one resumes.
                            override fun surfaceCreated(holder: SurfaceHolder) {
                                // A recreated surface resumes with the current playback intent.
                                player.playWhenReady = latestState.value.intention.playWhenReady
                            }

                            override fun surfaceChanged(
                                holder: SurfaceHolder,
                                format: Int,
                                width: Int,
                                height: Int,
                            ) {}

                            override fun surfaceDestroyed(holder: SurfaceHolder) {}
                        },
                    )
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

        // The spinner shows only while there is no request and no error to report.
        if (state.request == null && state.error.isEmpty()) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        // A non-blank screen error takes precedence over the player's own error.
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
                // Retrying repeats the same kind of playback, so a failed replay is retried as
                // that replay and not as live.
                Button(onClick = {
                    state.replayProgramme?.let { vm.playReplay(state.row, it) } ?: vm.play(state.row)
                }) { Text("Repetir") }
            }
        }

        // A tap anywhere on direct live toggles the info overlay.
        if (isDirectLive && !inPip && !showGuide && !showChannels && !showOptions) {
            // This layer covers the player view and has no ripple. Taps toggle the overlay and
            // never reach the native controller.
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

        if (isDirectLive && !inPip && !showGuide && !showChannels && !showOptions &&
            (liveOverlayVisible || message.isNotEmpty() || state.request == null)
        ) {
            val now = rememberGuideNow()
            // The current programme satisfies startsAt <= now < endsAt. For example, 20:00–21:00
            // at 20:15 gives progress 0.25. The duration is kept at 1 ms or more so a zero-length
            // entry cannot divide by zero.
            val current = guide.firstOrNull { it.startsAt <= now && it.endsAt > now }
            // The next programme is the earliest one that starts after now. It is null when the
            // guide has no future entry.
            val next = guide.filter { it.startsAt > now }.minByOrNull { it.startsAt }
            // The formatter is remembered so it is not rebuilt on every clock tick.
            val clockFmt = remember { SimpleDateFormat("HH:mm", Locale("pt", "PT")) }
            // Elapsed fraction of the current programme.
            val progress = current?.let {
                ((now - it.startsAt).toFloat() / (it.endsAt - it.startsAt).coerceAtLeast(1L))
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
                // Below 600 dp of available width, the horizontal padding is halved.
                val compactLiveBar = maxWidth < 600.dp
                // Channel, current and next programme, and the live actions.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = if (compactLiveBar) 12.dp else 24.dp, vertical = 12.dp),
                ) {
                    Text(
                        if (favourited) "\u2605 ${state.row.name}" else state.row.name,
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (current != null) {
                        Text(
                            "${clockFmt.format(Date(current.startsAt))} \u2013 ${clockFmt.format(Date(current.endsAt))}",
                            color = Color.White.copy(alpha = 0.78f),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp),
                            color = LigaPalette.accent,
                        )
                    }
                    if (next != null) {
                        Text(
                            "A seguir ${clockFmt.format(Date(next.startsAt))}",
                            color = Color.White.copy(alpha = 0.78f),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PlayerBarChip(
                            label = "Guia",
                            onClick = { showGuide = true },
                            modifier = Modifier.focusRequester(liveActionsFocus),
                        )
                        PlayerBarChip(
                            label = "Canais",
                            onClick = { showChannels = true },
                        )
                        // PiP is offered only once a source exists.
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
                        PlayerBarChip(
                            label = "Sair",
                            onClick = { vm.closePlayback(player.currentPosition) },
                        )
                    }
                }
            }
        }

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
                onClose = { showChannels = false },
                onPick = { target ->
                    showChannels = false
                    if (playerCanSwitchChannel(state.row, target)) vm.play(target)
                },
            )
        }
        if (!inPip && showOptions) {
            PlayerOptionsOverlay(
                isLive = state.row.kind == "LIVE",
                videoMode = videoMode,
                subtitlesEnabled = subtitlesEnabled,
                playbackSpeed = playbackSpeed,
                automaticPip = automaticPip,
                pipSupported = activity is MainActivity && activity.supportsPip(),
                onVideoMode = {
                    videoMode = it
                    playerPrefs.edit().putString("video_mode", it).apply()
                },
                onAutomaticPip = {
                    automaticPip = it
                    playerPrefs.edit().putBoolean("auto_pip", it).apply()
                },
                onPip = {
                    showOptions = false
                    mainActivity?.openPip()
                },
                onSubtitles = { subtitlesEnabled = it },
                onSpeed = { playbackSpeed = it },
                onChannels = {
                    showOptions = false
                    showChannels = true
                },
                onClose = { showOptions = false },
            )
        }
    }
}

@Composable
internal fun PlayerBarChip(
    label: String,
    selected: Boolean = false,
    description: String = label,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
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
                    // A shortened label still announces its full description, for example
                    // "Episódio ›" is read as "Próximo episódio".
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
