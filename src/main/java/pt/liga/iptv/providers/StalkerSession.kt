package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import java.io.BufferedReader
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.Response
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig

/**
 * Keeps one authenticated SourceConfig and one cookie jar per session key, so all calls for the
 * same portal identity share a token and cookies.
 */
internal class StalkerSession(
    private val http: HttpTransport,
    private val cadence: PortalCadence,
) {
    private val cookies = ConcurrentHashMap<String, PortalCookies>()
    private val sessions = ConcurrentHashMap<String, SourceConfig>()
    private val authenticationMutex = Mutex()
    /**
     * A cached session is reused only while its headers and MAG profile still equal the caller's.
     * Holding the mutex means concurrent first calls perform a single handshake.
     */
    suspend fun session(config: SourceConfig): SourceConfig = authenticationMutex.withLock {
        sessions[sessionKey(config)]
            ?.takeIf { it.headers == config.headers && it.magProfile == config.magProfile }
            ?: authenticateFresh(config)
    }
    private fun sessionKey(config: SourceConfig): String = StalkerSessionIdentity.key(config)
    suspend fun verify(config: SourceConfig): SourceConfig {
        val active = session(config)
        return try {
            StalkerRequestShape.validateProfile(record(active, "stb", "get_profile", StalkerRequestShape.profileParams(active)))
            // The profile request may have renewed the token inside portal(), so the stored
            // session is returned in preference to the one used to start.
            sessions[sessionKey(active)] ?: active
        } catch (e: ProviderFailure) {
            // Dropping the cached session on AUTH or UNSUPPORTED makes the next session() call
            // handshake again.
            if (e.reason == ProviderFailure.Reason.AUTH || e.reason == ProviderFailure.Reason.UNSUPPORTED) {
                sessions.remove(sessionKey(active))
            }
            throw e
        }
    }
    suspend fun authenticate(config: SourceConfig): SourceConfig = authenticationMutex.withLock { authenticateFresh(config) }

    private suspend fun authenticateFresh(config: SourceConfig): SourceConfig {
        if (!config.mac.matches(Regex("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")))
            throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, stage = "mac")
        if (config.magProfile.orEmpty().any { entry ->
                entry.key !in StalkerRequestShape.PROFILE_FIELDS || entry.value.length > 4096
            })
            throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, stage = "profile-config")
        if (!StalkerRequestShape.magModel(config).matches(Regex("MAG[0-9]+", RegexOption.IGNORE_CASE)))
            throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, stage = "profile-config")
        var last: ProviderFailure? = null
        for (endpoint in StalkerRequestShape.endpoints(config.endpoint)) {
            val variant = when {
                endpoint.substringBefore('?').endsWith("/server/load.php") -> "load.php"
                endpoint.substringBefore('?').endsWith("/portal.php") -> "portal.php"
                else -> "endpoint directo"
            }
            // Each candidate endpoint starts tokenless, with its cached session removed and a
            // fresh cookie jar, so no state from a previous attempt is reused.
            val candidate = config.copy(endpoint = endpoint, token = "")
            sessions.remove(sessionKey(candidate))
            cookies[sessionKey(candidate)] = PortalCookies(checkedUrl(endpoint))
            var stage = "handshake"
            try {
                // renew = false stops a failing handshake from calling back into authenticateFresh
                // through portal().
                val response = record(candidate, "stb", "handshake", mapOf("token" to "", "prehash" to "false"), renew = false)
                val token = response.value("js.token", "token")
                if (token.isEmpty()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = stage)
                val authenticated = candidate.copy(token = token)
                stage = "profile"
                StalkerRequestShape.validateProfile(record(authenticated, "stb", "get_profile", StalkerRequestShape.profileParams(config), renew = false))
                sessions[sessionKey(authenticated)] = authenticated
                return authenticated
            } catch (failure: ProviderFailure) {
                // The failure's own stage is kept when it has one. Otherwise the current stage is
                // used, and the endpoint variant is attached.
                last = with(failure) { ProviderFailure(reason, httpCode, failure.stage ?: stage, variant, transportPhase, retryAfterSeconds) }
                // A profile failure or an AUTH failure ends the search at once.
                if (stage == "profile" || last.reason == ProviderFailure.Reason.AUTH) throw last
                // Only 404/405, or a failure without an HTTP code, falls through to the next
                // candidate.
                if (last.httpCode != null && last.httpCode !in listOf(404, 405)) throw last
                // When the configured path already ends in .php, a failure without an HTTP code
                // also ends the search, because null is not in the list.
                if (checkedUrl(config.endpoint).encodedPath.endsWith(".php") && last.httpCode !in listOf(404, 405)) throw last
            }
        }
        // last is null only when endpoints() yielded nothing.
        throw last ?: ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "handshake")
    }

    suspend fun <T> portal(
        config: SourceConfig,
        type: String,
        action: String,
        params: Map<String, String>,
        renew: Boolean = true,
        read: suspend (Response) -> T,
    ): T {
        // An empty token means the unauthenticated config is used as given. Otherwise the stored
        // session, possibly renewed, takes precedence.
        val active = if (config.token.isEmpty()) config else sessions[sessionKey(config)] ?: config
        return try {
            portalSend(type, action, params, read, active)
        } catch (e: ProviderFailure) {
            if (!renew || active.token.isBlank() || e.reason != ProviderFailure.Reason.AUTH) throw diagnosed(e, action)
            // A 403 AUTH comes from an explicit denial message in validateRecord, so a new
            // handshake is not attempted.
            if (e.httpCode == 403) throw diagnosed(e, action)
            val observation = currentCoroutineContext()[StalkerObservation]
            val newSession = authenticationMutex.withLock {
                val existing = sessions[sessionKey(active)]
                // If another coroutine already renewed while this one waited on the mutex, its
                // token is reused and no second handshake happens.
                if (existing != null && existing.token != active.token) existing else {
                    observation?.metrics?.renewals = (observation?.metrics?.renewals ?: 0) + 1
                    authenticateFresh(active.copy(token = ""))
                }
            }
            // The request is retried once with the renewed session. A second failure is only
            // annotated.
            try { portalSend(type, action, params, read, newSession) }
            catch (e2: ProviderFailure) { throw diagnosed(e2, action) }
        }
    }

    private suspend fun <T> portalSend(
        type: String,
        action: String,
        params: Map<String, String>,
        read: suspend (Response) -> T,
        connection: SourceConfig,
    ): T {
        val observation = currentCoroutineContext()[StalkerObservation]
        val url = StalkerRequestShape.request(connection, type, action, params)
        return cadence.read(url, "$type.$action", action !in setOf("handshake", "get_profile")) {
            val started = System.nanoTime()
            val stage = when {
                action == "get_ordered_list" && params.containsKey("season_id") -> "episode-pages"
                action == "get_ordered_list" && params.containsKey("movie_id") -> "season-pages"
                action == "get_ordered_list" -> "title-pages"
                action == "get_categories" || action == "get_genres" -> "categories"
                else -> "other"
            }
            // Counters are snapshotted so that only this call's delta is added. For example, code
            // 200 seen 5 times before and 7 after adds 2.
            val before = observation?.transfer?.httpRequests ?: 0
            val beforeCodes = observation?.transfer?.codes?.toMap() ?: emptyMap()
            fun updateStats() {
                val obs = observation ?: return
                val metrics = obs.metrics ?: return
                val stats = metrics.operation("$type.$action") ?: return
                val requests = obs.transfer.httpRequests - before
                stats.requests += requests
                metrics.requestsByStage[stage] = (metrics.requestsByStage[stage] ?: 0) + requests
                metrics.bodyWindowMsByStage[stage] = (metrics.bodyWindowMsByStage[stage] ?: 0L) + (System.nanoTime() - started) / 1_000_000L
                stats.lastHttp = obs.transfer.httpCode
                obs.transfer.codes.forEach { (code, count) ->
                    (count - (beforeCodes[code] ?: 0)).takeIf { it > 0 }?.let {
                        stats.codes[code] = (stats.codes[code] ?: 0) + it
                    }
                }
                // A page is counted only when at least one HTTP request was actually made.
                if (action == "get_ordered_list" && obs.transfer.httpRequests > before) {
                    stats.pages += 1
                    stats.lastPage = params["p"]?.toIntOrNull() ?: -1
                }
            }
            try {
                val headers = StalkerRequestShape.headers(connection)
                val jar = cookies.getOrPut(sessionKey(connection)) { PortalCookies(checkedUrl(connection.endpoint)) }
                http.read(
                    url,
                    headers,
                    true,
                    jar,
                    metrics = observation?.transfer,
                    consume = read,
                )
            } finally {
                // Runs in finally so failed requests are counted too.
                updateStats()
            }
        }
    }

    private fun diagnosed(e: ProviderFailure, action: String): ProviderFailure = with(e) {
        ProviderFailure(
            reason,
            httpCode,
            stage ?: when (action) { "get_profile" -> "profile"; "get_categories", "get_genres" -> "categories"; "get_ordered_list" -> "pagination"; else -> action },
            endpointVariant,
            transportPhase,
            retryAfterSeconds,
        )
    }

    private fun validateRecord(input: Map<String, String>): Map<String, String> {
        // js.data.* fields are also exposed without the prefix and override same-named top-level
        // keys. For example, js.data.token also becomes token.
        val row = input + input.filterKeys { it.startsWith("js.data.") }.mapKeys { it.key.removePrefix("js.data.") }
        if (row.value("js.not_valid_token", "not_valid_token") in setOf("1", "true"))
            throw ProviderFailure(ProviderFailure.Reason.AUTH)
        val error = row.value("js.error", "error").lowercase()
        if (error in setOf("authorization failed", "access denied", "unauthorized", "blocked"))
            // httpCode 403 is what makes portal() skip token renewal.
            throw ProviderFailure(ProviderFailure.Reason.AUTH, httpCode = 403)
        val notice = row.value("js.error", "error", "js.notice", "notice", "js.message", "message")
        if (InUseDetection.isSessionRefusal(403, notice))
            throw ProviderFailure(ProviderFailure.Reason.IN_USE, httpCode = 403)
        return row
    }

    suspend fun record(config: SourceConfig, type: String, action: String, params: Map<String, String> = emptyMap(), renew: Boolean = true): Map<String, String> = portal(config, type, action, params, renew) { response ->
        val evidence = if (action == "get_profile") StalkerProfileEvidence() else null
        try {
            val body = response.body!!.charStream()
            val observedBody = BufferedReader(MetadataReader(StalkerLiteralReader(body)))
            val reader = JsonReader(observedBody)
            reader.use {
                evidence?.inspectPrefix(observedBody, response.header("Content-Type"))
                evidence?.root(reader.peek())
                val row = reader.record(observe = evidence?.let { it::field }).let(::validateRecord)
                // Any content after the first JSON value is a FORMAT failure.
                if (reader.peek() != JsonToken.END_DOCUMENT) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                evidence?.parsingPoint("profile_rule")
                // This validation only records evidence; a failure is swallowed, and
                // verify/authenticateFresh validate the row again.
                if (evidence != null) try {
                    StalkerRequestShape.validateProfile(row)
                } catch (profile: ProviderFailure) {
                    if (profile.reason == ProviderFailure.Reason.FORMAT) noteProfileFormat(evidence)
                }
                row
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: ProviderFailure) {
            if (failure.reason == ProviderFailure.Reason.FORMAT) noteProfileFormat(evidence)
            throw failure
        } catch (malformed: MalformedJsonException) {
            noteProfileFormat(evidence)
            throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        } catch (source: EOFException) {
            // Without profile evidence, or with a non-empty payload, EOF stays an I/O failure.
            if (evidence?.wasEmptyPayload() != true) throw source
            noteProfileFormat(evidence)
            throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        } catch (io: IOException) {
            throw io
        } catch (other: Exception) {
            noteProfileFormat(evidence)
            throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        }
    }

    private suspend fun noteProfileFormat(evidence: StalkerProfileEvidence?) {
        val observation = currentCoroutineContext()[StalkerObservation] ?: return
        evidence?.incompatibility()?.let {
            observation.metrics.lastIncompatibility = it
            // The first incompatibility is kept; the last is overwritten each time.
            if (observation.metrics.firstIncompatibility == null) observation.metrics.firstIncompatibility = it
        }
    }
    fun active(config: SourceConfig): SourceConfig = sessions[sessionKey(config)] ?: config
    fun playbackHeaders(config: SourceConfig, target: HttpUrl): Map<String, String> {
        val active = active(config)
        // Session headers and cookies go only to the configured endpoint's origin.
        if (!sameOrigin(checkedUrl(config.endpoint), target)) return emptyMap()
        val base = StalkerRequestShape.headers(active)
        val selected = cookies[sessionKey(active)]
            ?.loadForRequest(target)
            .orEmpty()
            .filterNot { it.name in setOf("mac", "stb_lang", "timezone") }
        // base must contain a Cookie entry, because getValue throws otherwise. Jar cookies, except
        // mac, stb_lang and timezone, are appended after it with "; ".
        return base + ("Cookie" to (listOf(base.getValue("Cookie")) + selected.map { "${it.name}=${it.value}" }).joinToString("; "))
    }
}
