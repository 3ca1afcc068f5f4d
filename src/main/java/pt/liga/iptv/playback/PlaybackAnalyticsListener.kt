package pt.liga.iptv.playback

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.StreamKind
import pt.liga.iptv.providers.PlaybackIntent
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.providers.StreamClassification
import pt.liga.iptv.providers.playbackHttp
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.PlaybackState

internal class PlaybackAnalyticsListener(
    private val player: ExoPlayer,
    private val trace: PlaybackTrace,
    private val intention: PlaybackIntent,
    private val resume: Long,
    private val latestState: State<PlaybackState>,
    private val vm: LigaViewModel,
    private val state: PlaybackState,
    private val context: Context,
    private val playerErrorDelegate: MutableState<String>,
    private val mainHandler: Handler,
    private val resumedAsHlsDelegate: MutableState<Boolean>
) : AnalyticsListener {
    private var playerError by playerErrorDelegate
    private var resumedAsHls by resumedAsHlsDelegate

    /**
     * Events from another media item on a shared player must not touch this trace. With an empty
     * timeline, the player's current item is compared. Otherwise the event's window is
     * bounds-checked first, because the index can fall outside the timeline.
     */
    private fun AnalyticsListener.EventTime.matches(): Boolean = if (timeline.isEmpty()) {
        player.currentMediaItem?.mediaId == trace.id
    } else {
        windowIndex in 0 until timeline.windowCount &&
            timeline.getWindow(windowIndex, Timeline.Window()).mediaItem.mediaId == trace.id
    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, playbackState: Int) {
        if (!eventTime.matches()) return
        latestState.recordSnapshot(player, PlaybackTrace.Event.STATE, trace = trace)
        // When resuming lands at or past the end, restart from zero and reapply the intended play
        // state instead of staying ended.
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

    override fun onMediaItemTransition(
        eventTime: AnalyticsListener.EventTime,
        mediaItem: MediaItem?,
        reason: Int
    ) {
        // Checks the new item itself instead of the event's window.
        if (mediaItem?.mediaId == trace.id) latestState.recordSnapshot(
            player,
            PlaybackTrace.Event.MEDIA,
            reason = reason,
            trace = trace
        )
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        // Frames before any timeline exists are ignored. Progress is saved only while this trace
        // is still the latest playback.
        if (eventTime.timeline.isEmpty() || !eventTime.matches()) return
        trace.firstFrame()
        vm.playbackFrame(trace.id)
        if (latestState.value.trace.id == trace.id) vm.saveProgress(state.row, player.currentPosition)
    }

    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        // Only media and manifest loads are reported. Other data types are dropped here and in
        // onLoadCompleted.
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
                durationMs = loadEventInfo.loadDurationMs,
                bytes = loadEventInfo.bytesLoaded
            )
        }
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        if (!eventTime.matches()) return
        trace.failureContext(
            error.errorCodeName,
            (error as? ExoPlaybackException)?.type,
            error.cause
        )
        // An HTTP error label from the trace wins: no retry, and the message shows the status next
        // to the error code.
        val http = trace.httpErrorLabel()
        if (http != null) {
            trace.error(error.errorCode)
            playerError = "Não foi possível reproduzir este conteúdo ($http · ${error.errorCode}). [etapa: reprodução]"
            return
        }
        // Bad HTTP status and decoding failures are retried after a backoff while beginRetry
        // allows. The error is recorded only once retrying is refused.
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
        // A body that is itself another channel list can never play, so it gets its own message.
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
            // Set before replaying so a second container failure skips this branch and shows an
            // error. If there is no request, the flag stays set and the generic message follows.
            resumedAsHls = true
            trace.mark(PlaybackTrace.Stage.PLAYER_REUSED)
            val req = state.request
            if (req != null) {
                val mediaItem = MediaItem.Builder()
                    .setUri(req.url)
                    .setMediaId(trace.id)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build()
                // The failed source is stopped and cleared before the HLS source replaces it at
                // the same resume position.
                player.stop()
                player.clearMediaItems()
                // The rebuilt source keeps the diagnosing wrapper and playback headers, so the
                // trace also observes the replay's requests.
                val factory = DefaultMediaSourceFactory(
                    DiagnosingDataSourceFactory(
                        DefaultDataSource.Factory(
                            context,
                            OkHttpDataSource.Factory(
                                playbackHttp(req, trace.listener) { trace.inUse() }
                            ).setDefaultRequestProperties(req.effectivePlaybackHeaders())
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
        // An in-use provider takes precedence. Otherwise the message names the stream kind when
        // known, and HLS when the body was a playlist.
        playerError = when {
            trace.isInUse() -> ProviderFailure.Reason.IN_USE.safeMessage
            else -> (if (trace.bodyIsHlsPlaylist()) StreamClassification.causeLabel(StreamKind.HLS) else trace.streamCauseLabel())
                ?.let { "Não foi possível reproduzir este conteúdo ($it · ${error.errorCode}). [etapa: reprodução]" }
                ?: "Não foi possível reproduzir este conteúdo (${error.errorCode}). [etapa: reprodução]"
        }
    }
}
