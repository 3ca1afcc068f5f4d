// Stand-in for a user's Xtream Codes panel (player_api.php, xmltv.php, get.php, stream and
// timeshift paths), checking the account of stubs/panel-data.json on every request. Not part of
// the app.
package pt.liga.iptv.stubs.panel

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

internal class XtreamPanel(private val panel: IptvPanel) {
    private val data get() = panel.data
    private val clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

    private fun account(username: String?, password: String?) =
        data.xtream.accounts.firstOrNull { it.username == username && it.password == password && it.status == "Active" }

    fun api(exchange: HttpExchange, query: Map<String, String>) {
        val account = account(query["username"], query["password"])
        val action = query["action"].orEmpty()
        if (account == null) {
            // The bare call answers like a panel does, with auth 0; the actions refuse outright.
            return if (action.isEmpty()) panel.json(exchange, mapOf("user_info" to mapOf("auth" to 0)))
            else panel.send(exchange, 401, "text/plain", "Acesso negado".toByteArray())
        }
        val now = System.currentTimeMillis() / 1000
        // Unlike a real Xtream Codes panel, which reports the account's own expiry and its current
        // connection count, this stub always answers with an expiry one year from the current
        // time, is_trial "0", active_cons "0" and a server url of 127.0.0.1.
        val body: Any = when (action) {
            "" -> mapOf(
                "user_info" to mapOf(
                    "username" to account.username, "password" to account.password, "auth" to 1, "status" to account.status,
                    "exp_date" to (now + 365 * 86_400L).toString(), "is_trial" to "0", "active_cons" to "0",
                    "max_connections" to account.maxConnections.toString(), "allowed_output_formats" to listOf("m3u8", "ts"),
                ),
                "server_info" to mapOf(
                    "url" to "127.0.0.1", "port" to panel.port.toString(), "server_protocol" to "http",
                    "timezone" to "UTC", "timestamp_now" to now, "time_now" to clock.format(Instant.ofEpochSecond(now)),
                ),
            )
            "get_live_categories" -> categories(data.categories.live)
            "get_vod_categories" -> categories(data.categories.movies)
            "get_series_categories" -> categories(data.categories.series)
            "get_live_streams" -> data.channels.map { channel ->
                mapOf("num" to channel.number, "name" to channel.name, "stream_type" to "live", "stream_id" to channel.id,
                    "stream_icon" to panel.origin + channel.logo, "epg_channel_id" to channel.epgId, "category_id" to channel.category,
                    "tv_archive" to if (channel.archive) 1 else 0,
                    "tv_archive_duration" to if (channel.archive) data.stalker.archiveHours / 24 else 0, "direct_source" to "")
            }
            "get_vod_streams" -> data.movies.mapIndexed { index, movie ->
                mapOf("num" to index + 1, "name" to movie.name, "stream_type" to "movie", "stream_id" to movie.id,
                    "stream_icon" to panel.origin + movie.poster, "category_id" to movie.category,
                    "container_extension" to movie.extension, "direct_source" to "")
            }
            "get_series" -> data.series.mapIndexed { index, show ->
                mapOf("num" to index + 1, "name" to show.name, "series_id" to show.id, "cover" to panel.origin + show.poster,
                    "plot" to show.plot, "category_id" to show.category)
            }
            "get_series_info" -> {
                val show = data.series.firstOrNull { it.id == query["series_id"] }
                    ?: return panel.json(exchange, emptyList<Any>())
                // This stub gives every episode the container_extension "mp4", whatever its file.
                // A real panel reports each episode's own container, the way get_vod_info here
                // does for movies through movie.extension.
                mapOf(
                    "seasons" to show.seasons.map { mapOf("season_number" to it.number, "name" to "Temporada ${it.number}") },
                    "info" to mapOf("name" to show.name, "plot" to show.plot, "cover" to panel.origin + show.poster),
                    "episodes" to show.seasons.associate { season ->
                        season.number.toString() to season.episodes.map { episode ->
                            mapOf("id" to episode.id, "episode_num" to episode.number, "season" to season.number,
                                "title" to "${show.name} - S%02dE%02d - ${episode.title}".format(season.number, episode.number),
                                "container_extension" to "mp4", "info" to mapOf("plot" to episode.plot))
                        }
                    },
                )
            }
            "get_vod_info" -> {
                val movie = data.movie(query["vod_id"].orEmpty()) ?: return panel.json(exchange, emptyList<Any>())
                mapOf("info" to mapOf("name" to movie.name, "plot" to movie.plot, "releasedate" to movie.year.toString()),
                    "movie_data" to mapOf("stream_id" to movie.id, "name" to movie.name, "container_extension" to movie.extension))
            }
            "get_short_epg" -> {
                val limit = query["limit"]?.toIntOrNull() ?: 4
                fun text(value: String) = Base64.getEncoder().encodeToString(value.toByteArray())
                mapOf("epg_listings" to data.programmes(now).filter { it.channel.id == query["stream_id"] && it.stop > now }.take(limit).map {
                    mapOf("id" to it.id, "epg_id" to it.channel.epgId, "title" to text(it.title), "lang" to "pt",
                        "start" to clock.format(Instant.ofEpochSecond(it.start)), "end" to clock.format(Instant.ofEpochSecond(it.stop)),
                        "description" to text(it.description), "channel_id" to it.channel.epgId,
                        "start_timestamp" to it.start.toString(), "stop_timestamp" to it.stop.toString())
                })
            }
            else -> return panel.json(exchange, emptyList<Any>())
        }
        panel.json(exchange, body)
    }

    private fun categories(list: List<PanelData.Category>) =
        list.map { mapOf("category_id" to it.id, "category_name" to it.name, "parent_id" to 0) }

    /** xmltv.php: the whole guide, gzip-encoded when the client asks for it. */
    fun xmltv(exchange: HttpExchange, query: Map<String, String>) {
        if (account(query["username"], query["password"]) == null) return panel.send(exchange, 401, "text/plain", "Acesso negado".toByteArray())
        val xml = PanelMedia(panel).xmltv().toByteArray()
        if (exchange.requestHeaders.getFirst("Accept-Encoding").orEmpty().contains("gzip")) {
            panel.send(exchange, 200, "application/xml; charset=utf-8", panel.gzip(xml), mapOf("Content-Encoding" to "gzip"))
        } else panel.send(exchange, 200, "application/xml; charset=utf-8", xml)
    }

    /** get.php?type=m3u_plus: the account's playlist, stream paths carrying the credentials. */
    fun playlist(exchange: HttpExchange, query: Map<String, String>) {
        val account = account(query["username"], query["password"]) ?: return panel.send(exchange, 401, "text/plain", "Acesso negado".toByteArray())
        panel.send(exchange, 200, "audio/x-mpegurl", PanelMedia(panel).playlist(account).toByteArray())
    }

    /** live/movie/series/user/password/id.ext and the timeshift forms, for the account only. */
    fun stream(exchange: HttpExchange, path: String, query: Map<String, String>) {
        val segments = path.trim('/').split('/')
        val now = System.currentTimeMillis() / 1000
        val (account, target) = when (segments[0]) {
            "streaming" -> account(query["username"], query["password"]) to timeshift(query["stream_id"], query["utc"]?.toLongOrNull(), now)
            // timeshift/user/password/duration/start/id.ext, start as yyyy-MM-dd:HH-mm
            "timeshift" -> account(segments.getOrNull(1), segments.getOrNull(2)) to timeshift(
                segments.getOrNull(5)?.substringBefore('.'),
                segments.getOrNull(4)?.let { runCatching { java.time.LocalDateTime.parse(it, DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")).toEpochSecond(ZoneOffset.UTC) }.getOrNull() },
                now,
            )
            else -> account(segments.getOrNull(1), segments.getOrNull(2)) to segments.getOrNull(3)?.substringBefore('.')?.substringBefore('/')?.let { id ->
                when (segments[0]) {
                    "live" -> data.channel(id)?.id
                    "movie" -> data.movie(id)?.id
                    else -> data.episode(id)?.second?.id
                }
            }
        }
        if (account == null) return panel.send(exchange, 401, "text/plain", "Acesso negado".toByteArray())
        if (target == null) return panel.send(exchange, 404, "text/plain", "não encontrado".toByteArray())
        PanelMedia(panel).stream(exchange, path, target)
    }

    /** The archived programme of an archive channel that starts at [utc] and has ended. */
    private fun timeshift(streamId: String?, utc: Long?, now: Long): String? =
        data.programmes(now).firstOrNull {
            it.channel.id == streamId && it.channel.archive && it.start == utc && it.stop <= now &&
                it.start >= now - data.stalker.archiveHours * 3600L
        }?.id
}
