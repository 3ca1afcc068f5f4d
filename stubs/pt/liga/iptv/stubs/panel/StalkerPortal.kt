// Stand-in for a user's Stalker/MAG portal (server/load.php, portal.php): handshake tokens bound to
// the MAC cookie, registered devices only, catalogue pages, links, guide and archive from
// stubs/panel-data.json. Not part of the app.
package pt.liga.iptv.stubs.panel

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal class StalkerPortal(private val panel: IptvPanel) {
    private val data get() = panel.data
    private val clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

    fun handle(exchange: HttpExchange, query: Map<String, String>) {
        val type = query["type"].orEmpty()
        val action = query["action"].orEmpty()
        val mac = cookie(exchange, "mac")
        if (type == "stb" && action == "handshake") {
            // Any MAC gets a token, as on a real portal; get_profile tells whether it is registered.
            if (mac.isBlank()) return panel.json(exchange, mapOf("js" to mapOf("error" to "access denied")))
            val token = panel.token()
            panel.tokens[token] = mac
            return panel.json(exchange, mapOf("js" to mapOf("token" to token, "random" to panel.token())))
        }
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        if (token.isEmpty() || panel.tokens[token]?.equals(mac, ignoreCase = true) != true) {
            return panel.json(exchange, mapOf("js" to emptyList<Any>(), "not_valid_token" to 1))
        }
        val device = data.stalker.devices.firstOrNull { it.mac.equals(mac, ignoreCase = true) }
            ?: return panel.json(exchange, mapOf("js" to mapOf("status" to 1, "blocked" to "1", "block_msg" to "Dispositivo não registado.")))
        when ("$type.$action") {
            "stb.get_profile" -> panel.json(exchange, mapOf("js" to mapOf(
                "id" to data.stalker.devices.indexOf(device) + 1, "name" to device.login, "mac" to device.mac,
                "status" to 0, "stb_type" to query["stb_type"].orEmpty(), "tv_archive_duration" to data.stalker.archiveHours,
            )))
            "itv.get_genres", "vod.get_categories", "series.get_categories" -> {
                val categories = when (type) { "itv" -> data.categories.live; "vod" -> data.categories.movies; else -> data.categories.series }
                panel.json(exchange, mapOf("js" to listOf(mapOf("id" to "*", "title" to "Todos", "alias" to "*")) +
                    categories.map { mapOf("id" to it.id, "title" to it.name, "alias" to it.name.lowercase(), "censored" to 0) }))
            }
            "itv.get_all_channels" -> panel.json(exchange, mapOf("js" to mapOf(
                "total_items" to data.channels.size, "data" to data.channels.map(::channelRow),
            )))
            "itv.get_ordered_list", "vod.get_ordered_list", "series.get_ordered_list" -> orderedList(exchange, type, query)
            "itv.create_link", "vod.create_link", "series.create_link", "tv_archive.create_link" -> link(exchange, type, query["cmd"].orEmpty())
            "itv.get_epg_info" -> epgInfo(exchange, query)
            "epg.get_simple_data_table" -> dataTable(exchange, query)
            "vod.get_info" -> {
                val movie = data.movie(query["movie_id"].orEmpty())
                    ?: return panel.json(exchange, mapOf("js" to emptyMap<String, Any>()))
                panel.json(exchange, mapOf("js" to mapOf("id" to movie.id, "info" to mapOf("name" to movie.name, "plot" to movie.plot, "year" to movie.year))))
            }
            else -> panel.send(exchange, 404, "text/plain", "acção desconhecida".toByteArray())
        }
    }

    private fun cookie(exchange: HttpExchange, name: String): String =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.substringBefore('=') == name }?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()

    private fun channelRow(channel: PanelData.Channel) = mapOf(
        "id" to channel.id, "name" to channel.name, "number" to channel.number.toString(),
        "cmd" to "ffrt ${panel.origin}/ch/${channel.id}", "tv_genre_id" to channel.category,
        "xmltv_id" to channel.epgId, "logo" to panel.origin + channel.logo,
        "tv_archive" to if (channel.archive) "1" else "0",
        "tv_archive_duration" to if (channel.archive) data.stalker.archiveHours else 0, "censored" to 0,
    )

    /** get_ordered_list: the category's titles, a series' seasons (movie_id) or a season's episodes (season_id), by page. */
    private fun orderedList(exchange: HttpExchange, type: String, query: Map<String, String>) {
        val category = query["category"] ?: query["genre"] ?: "*"
        fun inCategory(id: String) = category in setOf("*", "", "0") || id == category
        val rows: List<Map<String, Any>> = when {
            type == "itv" -> data.channels.filter { inCategory(it.category) }.map(::channelRow)
            type == "vod" -> data.movies.filter { inCategory(it.category) }.map { movie ->
                mapOf("id" to movie.id, "name" to movie.name, "description" to movie.plot, "category_id" to movie.category,
                    "year" to movie.year.toString(), "screenshot_uri" to panel.origin + movie.poster,
                    "cmd" to "/media/${movie.id}.mpg", "is_series" to "0")
            }
            query["movie_id"] == null -> data.series.filter { inCategory(it.category) }.map { show ->
                mapOf("id" to show.id, "name" to show.name, "description" to show.plot, "category_id" to show.category,
                    "screenshot_uri" to panel.origin + show.poster, "cmd" to "", "is_series" to "1")
            }
            else -> {
                val show = data.series.firstOrNull { it.id == query["movie_id"] }
                val seasonId = query["season_id"]
                when {
                    show == null -> emptyList()
                    seasonId == null -> show.seasons.map { season ->
                        mapOf("id" to "${show.id}:${season.number}", "season_id" to "${show.id}:${season.number}",
                            "name" to "Temporada ${season.number}", "season_number" to season.number.toString(),
                            "is_season" to "1", "video_id" to show.id)
                    }
                    else -> show.seasons.firstOrNull { "${show.id}:${it.number}" == seasonId }?.episodes.orEmpty().map { episode ->
                        mapOf("id" to episode.id, "name" to episode.title, "description" to episode.plot,
                            "episode" to episode.number.toString(), "season_id" to seasonId, "is_episode" to "1",
                            "cmd" to "/media/series/${episode.id}.mpg")
                    }
                }
            }
        }
        // Pages count from 1; page 0 is the first page too.
        val page = (query["p"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = data.stalker.pageSize
        panel.json(exchange, mapOf("js" to mapOf(
            "total_items" to rows.size, "max_page_items" to size, "selected_item" to 0, "cur_page" to page,
            "data" to rows.drop((page - 1) * size).take(size),
        )))
    }

    /** create_link: a play token for the stream the command names. */
    private fun link(exchange: HttpExchange, type: String, cmd: String) {
        val now = System.currentTimeMillis() / 1000
        val path = when (type) {
            "itv" -> data.channel(cmd.substringAfterLast("/ch/"))?.let { "/stream/live/${it.id}/" }
            "vod" -> data.movie(cmd.substringAfterLast('/').removeSuffix(".mpg"))?.let { "/stream/vod/${it.id}/" }
            "series" -> data.episode(cmd.substringAfterLast('/').removeSuffix(".mpg"))?.let { "/stream/vod/${it.second.id}/" }
            else -> data.programme(cmd.substringAfterLast('/').removeSuffix(".mpg"))
                ?.takeIf { it.channel.archive && it.stop <= now && it.start >= now - data.stalker.archiveHours * 3600L }
                ?.let { "/stream/archive/${it.id}/" }
        } ?: return panel.json(exchange, mapOf("js" to mapOf("id" to "", "cmd" to "", "error" to "link_fault")))
        val token = panel.token()
        panel.playTokens[token] = path
        panel.json(exchange, mapOf("js" to mapOf("id" to token, "cmd" to "ffrt ${panel.origin}${path}index.m3u8?play_token=$token")))
    }

    private fun programmeRow(programme: PanelData.Programme, archived: Boolean) = mapOf(
        "id" to programme.id, "ch_id" to programme.channel.id, "name" to programme.title, "descr" to programme.description,
        "time" to clock.format(Instant.ofEpochSecond(programme.start)), "time_to" to clock.format(Instant.ofEpochSecond(programme.stop)),
        "duration" to (programme.stop - programme.start).toString(),
        "start_timestamp" to programme.start.toString(), "stop_timestamp" to programme.stop.toString(),
        "mark_archive" to if (archived) 1 else 0,
    ) + if (archived) mapOf("cmd" to "auto /media/${programme.id}.mpg") else emptyMap()

    /** get_epg_info: what is on from now for the next `period` hours, grouped by channel id. */
    private fun epgInfo(exchange: HttpExchange, query: Map<String, String>) {
        val now = System.currentTimeMillis() / 1000
        val until = now + (query["period"]?.toLongOrNull() ?: 24L) * 3600
        val guide = data.programmes(now)
            .filter { it.stop > now && it.start < until && (query["ch_id"] == null || it.channel.id == query["ch_id"]) }
            .groupBy { it.channel.id }
            .mapValues { (_, list) -> list.map { programmeRow(it, false) } }
        panel.json(exchange, mapOf("js" to mapOf("data" to guide)))
    }

    /** get_simple_data_table: one channel's programmes of one day, archive marks on what can be replayed. */
    private fun dataTable(exchange: HttpExchange, query: Map<String, String>) {
        val now = System.currentTimeMillis() / 1000
        val day = query["date"].orEmpty()
        val rows = data.programmes(now).filter {
            it.channel.id == query["ch_id"] && Instant.ofEpochSecond(it.start).atOffset(ZoneOffset.UTC).toLocalDate().toString() == day
        }.map { programmeRow(it, it.channel.archive && it.stop <= now && it.start >= now - data.stalker.archiveHours * 3600L) }
        // Pages count from 0 here, ten rows each.
        val page = (query["p"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        panel.json(exchange, mapOf("js" to mapOf(
            "total_items" to rows.size, "max_page_items" to 10, "cur_page" to page, "data" to rows.drop(page * 10).take(10),
        )))
    }
}
