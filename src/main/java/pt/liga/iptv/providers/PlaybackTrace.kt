/*
 * Records a diagnostic trace of one playback attempt and renders it as a text report. It keeps the
 * time of named stages since construction, a rolling log of player state events, media HTTP
 * counters fed by an OkHttp listener, the player failure context and the stream-body diagnosis.
 * Every method that writes data holds the instance lock and does nothing once close() has run, so
 * close() freezes what report() later reads. Only the first time of each stage is kept.
 */
package pt.liga.iptv.providers

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Instant
import java.util.UUID

import kotlin.collections.ArrayDeque

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Response

import pt.liga.iptv.domain.StreamKind

/**
 * The clock returns nanoseconds and defaults to System.nanoTime, so a test can supply a fake clock
 * and get fixed stage times.
 */
class PlaybackTrace(private val clock: () -> Long = System::nanoTime) {
    enum class Event { INTENT, MANUAL, START, RESUME, STOP, SURFACE, MEDIA, PLAY_READY, PLAYING, STATE, SUPPRESSION }
    enum class Stage {
        CLICK, CONFIG, SESSION, LOCAL, RESOLVED, POSITION, HISTORY,
        PLAYER_CREATED, PLAYER_REUSED, PLAYER, PREPARE,
        HTTP, DNS_START, DNS_END, TCP_START, TCP_END,
        TLS_START, TLS_END, HEADERS, FIRST_BYTE,
        READY, FIRST_FRAME, BUFFERING, NETWORK_ERROR, ERROR, CLOSED
    }
    val id: String = UUID.randomUUID().toString()
    val portal = StalkerMetrics()
    /** Métricas HTTP do transporte do portal, separadas de [portal]. */
    val portalTransfer = TransferMetrics()
    val startedAt: Long = System.currentTimeMillis()
    /**
     * started is read once at construction; stages is a LinkedHashMap, so the report lists stages
     * in the order they first occurred.
     */
    private val started = clock(); private val stages = LinkedHashMap<String, Long>(); private val states = ArrayDeque<String>()
    private var requests = 0; private var connections = 0; private var redirects = 0; private var retries = 0; private var code = 0; private var playerCode = 0; private var rebuffer = 0
    private var framed = false; private var closed = false
    private var playerFailureContext: String = ""

    @Synchronized fun state(event: Event, ready: Boolean, playing: Boolean, state: Int, suppression: Int, reason: Int = -1, surface: Int = -1) {
        if (closed) return
        // Keeps at most 32 entries by dropping the oldest before adding, so a long session shows
        // only its last 32 events.
        if (states.size == 32) states.removeFirst()
        // Integer division turns nanoseconds into milliseconds, so 1_999_999 ns is logged as 1ms.
        states.addLast("${(clock() - started)/1_000_000}ms $event | playWhenReady=$ready | isPlaying=$playing | state=$state | suppression=$suppression | reason=$reason | surface=$surface")
    }

    /**
     * Guarda apenas metadados não sensíveis do `PlaybackException`.
     *
     * As mensagens das exceções são ignoradas. Mostram-se o nome do código,
     * as classes da cadeia de causas (até 4) e o primeiro frame de pacotes
     * conhecidos, já sem caracteres fora de nomes Java.
     */
    @Synchronized fun failureContext(codeName: String, type: Int?, cause: Throwable?) {
        if (closed) return
        // Follows the cause chain for at most four throwables; a null cause gives an empty chain
        // and an empty "causas=" field.
        val chain = generateSequence(cause) { it.cause }
            .take(4)
            .map { it::class.java.simpleName.ifBlank { "Throwable" }.take(64) }
            .toList()
        val packagePrefixes = listOf("androidx.media3.", "pt.liga.iptv.", "android.media.")
        // Takes the first frame, searching causes in chain order, whose class starts with a listed
        // prefix; the regex then strips characters that cannot appear in Java names.
        val origin = generateSequence(cause) { it.cause }.take(4).mapNotNull { throwable ->
            throwable.stackTrace.firstOrNull { frame -> packagePrefixes.any(frame.className::startsWith) }
        }.firstOrNull()?.let { frame ->
            "${frame.className.replace(Regex("[^A-Za-z0-9_.$]"), "").take(120)}#" +
                frame.methodName.replace(Regex("[^A-Za-z0-9_.$]"), "").take(64)
        }
        // Replaces any earlier context, so only the latest failure is reported; a null type is
        // shown as "desconhecida".
        playerFailureContext = "${codeName.take(80)} | classe-exoplayer=${type ?: "desconhecida"} | " +
            "causas=${chain.joinToString(">")}${origin?.let { " | origem=$it" }.orEmpty()}"
    }

    /** Diagnóstico da resposta do stream: Content-Type, tipo de corpo e assinatura. */
    private var contentCategory: String = ""
    private var streamKind: String = ""
    private var signature: String = ""
    private var nestedPlaylist: Boolean = false

    @Synchronized
    fun streamDiagnosis(contentType: String?, kind: StreamKind, bodySignature: String = "", nested: Boolean = false) {
        if (closed) return
        // Keeps only the media type before any parameters, lowercased: "Application/X-MpegURL;
        // charset=UTF-8" becomes "application/x-mpegurl", and null or blank becomes
        // "desconhecido".
        contentCategory = contentType?.substringBefore(';')?.trim()?.lowercase().orEmpty().ifBlank { "desconhecido" }
        // Stored as the enum name; the StreamKind.valueOf calls rely on this, and a blank value
        // means no diagnosis has been made yet.
        streamKind = kind.name
        signature = bodySignature
        nestedPlaylist = nested
    }

    @Synchronized
    fun bodyIsHlsPlaylist(): Boolean = streamKind == "HLS"

    @Synchronized
    fun bodyIsNestedPlaylist(): Boolean = nestedPlaylist

    /** Permite nova tentativa apenas antes do primeiro frame, até 3 vezes. */
    @Synchronized fun beginRetry(): Boolean {
        // A retry is refused after the first frame or after close; the fourth call returns false
        // and the count stays at 3.
        if (closed || framed || retries >= 3) return false
        retries++
        return true
    }

    @Synchronized fun retryCount(): Int = retries

    /** Marca a fonte como em uso noutro dispositivo. */
    private var inUse = false
    /**
     * This flag can only become true; report() then adds the in-use category.
     */
    @Synchronized fun inUse() { if (!closed) inUse = true }
    /** Rótulo da rejeição HTTP, quando o último código é 4xx/5xx. */
    @Synchronized fun httpErrorLabel(): String? =
        code.takeIf { it in 400..599 }?.let { "erro HTTP $it do servidor" }

    @Synchronized fun isInUse(): Boolean = inUse

    /**
     * Causa provável segundo o corpo, apenas após erro do player e sem
     * código HTTP 4xx/5xx; esses ficam com [httpErrorLabel].
     */
    @Synchronized fun streamCauseLabel(): String? =
        if (playerCode == 0 || code in 400..599 || streamKind.isBlank()) null
        else StreamClassification.causeLabel(StreamKind.valueOf(streamKind))

    @Synchronized fun mark(stage: Stage) {
        // putIfAbsent keeps the earliest time, so the headers of a second media request do not
        // move HEADERS.
        if (!closed) stages.putIfAbsent(stage.name, (clock() - started) / 1_000_000)
    }

    @Synchronized fun buffering() {
        if (closed) return
        // Before the first frame, buffering marks the initial BUFFERING stage; after it, each call
        // counts as one rebuffer.
        if (framed) rebuffer++ else mark(Stage.BUFFERING)
    }

    @Synchronized fun firstFrame() {
        if (closed) return
        // Set before marking, so later buffering counts as rebuffer and beginRetry() refuses.
        framed = true
        mark(Stage.FIRST_FRAME)
    }

    @Synchronized fun error(value: Int) {
        if (closed) return
        // Only the latest error code is kept, but the ERROR time stays at the first error.
        playerCode = value
        mark(Stage.ERROR)
    }

    /**
     * Marks first because mark() ignores calls once closed; a second close() changes nothing.
     */
    @Synchronized fun close() { mark(Stage.CLOSED); closed = true }

    @Synchronized fun report(): String = buildString {
        // Only the first 8 characters of the id are shown; startedAt is wall-clock time, unlike
        // the stage times.
        append("Reprodução ${id.take(8)} | tentativa ${Instant.ofEpochMilli(startedAt)}").append('\n')
        states.forEach { append(it).append('\n') }
        stages.forEach { (stage, ms) -> append("$stage: ${ms}ms desde clique").append('\n') }
        append("portal HTTP: ${portalTransfer.httpRequests} | DNS: ${portalTransfer.dnsMs}ms | TCP: ${portalTransfer.tcpMs}ms | TLS: ${portalTransfer.tlsMs}ms | espera limite: ${portal.rateWaitMs}ms | renovações: ${portal.renewals} | HTTP: ${portalTransfer.httpCode}").append('\n')
        append("media HTTP: $requests | ligações: $connections | redirects: $redirects | retries: $retries | rebuffer: $rebuffer | HTTP: $code | erro player: $playerCode")
        if (playerFailureContext.isNotBlank()) append(" | diagnostico=$playerFailureContext")
        if (streamKind.isNotBlank()) {
            // valueOf cannot be given an unknown name, because streamKind only holds names written
            // by streamDiagnosis.
            val kind = StreamKind.valueOf(streamKind)
            // Com erro do player mostra-se a causa provável; sem erro, a classificação do corpo.
            val label = if (playerCode != 0) StreamClassification.causeLabel(kind)
                        else StreamClassification.bodyLabel(kind)
            append(" | resposta: Content-Type=$contentCategory | corpo=$label")
            if (signature.isNotBlank()) append(" | assinatura=$signature")
        }
        if (inUse) append(" | categoria=fonte em uso noutro dispositivo | fase=play")
    }

    /**
     * Counters are changed under the trace's own lock, not the anonymous object's lock, and mark()
     * takes the same lock, so events from several OkHttp threads do not race.
     */
    val listener: EventListener = object : EventListener() {
        override fun callFailed(call: Call, ioe: IOException) { mark(Stage.NETWORK_ERROR) }
        override fun requestHeadersStart(call: Call) { synchronized(this@PlaybackTrace) { if (!closed) requests++ }; mark(Stage.HTTP) }
        override fun dnsStart(call: Call, domainName: String) { mark(Stage.DNS_START) }
        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) { mark(Stage.DNS_END) }
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) { synchronized(this@PlaybackTrace) { if (!closed) connections++ }; mark(Stage.TCP_START) }
        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) { mark(Stage.TCP_END) }
        override fun secureConnectStart(call: Call) { mark(Stage.TLS_START) }
        override fun secureConnectEnd(call: Call, handshake: Handshake?) { mark(Stage.TLS_END) }
        // code is overwritten by every response, so after a 302 and then a 503 it holds 503; the
        // redirect count follows OkHttp's isRedirect.
        override fun responseHeadersEnd(call: Call, response: Response) { synchronized(this@PlaybackTrace) { if (!closed) { code = response.code; if (response.isRedirect) redirects++ } }; mark(Stage.HEADERS) }
        override fun responseBodyStart(call: Call) { mark(Stage.FIRST_BYTE) }
    }
}
