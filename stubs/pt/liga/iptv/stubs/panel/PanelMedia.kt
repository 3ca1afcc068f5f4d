// Stand-in for a user's IPTV panel: the M3U playlists, the XMLTV guide and the tiny streams (an HLS
// playlist of two short MPEG-TS segments, or the same bytes progressively) made from
// stubs/panel-data.json. Not part of the app.
package pt.liga.iptv.stubs.panel

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO

internal class PanelMedia(private val panel: IptvPanel) {
    private val data get() = panel.data
    private val xmltvTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)

    /** The account's get.php list (Xtream stream paths), or the open list when [account] is null. */
    fun playlist(account: PanelData.Account?): String = buildString {
        val origin = panel.origin
        val credentials = account?.let { "${it.username}/${it.password}" }
        fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
        val guide = if (account == null) "epg.xml.gz" else "$origin/xmltv.php?username=${enc(account.username)}&password=${enc(account.password)}"
        append("#EXTM3U x-tvg-url=\"").append(guide).append("\"\n")
        fun entry(id: String, name: String, logo: String, group: String, url: String, option: String = "") {
            append("#EXTINF:-1 tvg-id=\"").append(id).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"")
                .append(origin).append(logo).append("\" group-title=\"").append(group).append("\",").append(name).append('\n')
            append(option)
            append(url).append('\n')
        }
        val live = data.categories.live.associate { it.id to it.name }
        data.channels.forEachIndexed { index, channel ->
            entry(channel.epgId, channel.name, channel.logo, live[channel.category].orEmpty(),
                if (credentials != null) "$origin/live/$credentials/${channel.id}.ts" else "$origin/hls/live/${channel.id}/index.m3u8",
                // The open list asks for a player identity on its first channel, as some lists do.
                if (account == null && index == 0) "#EXTVLCOPT:http-user-agent=LigaPlayer/1.0\n" else "")
        }
        val movies = data.categories.movies.associate { it.id to it.name }
        data.movies.forEach { movie ->
            entry("", "${movie.name} (${movie.year})", movie.poster, movies[movie.category].orEmpty(),
                if (credentials != null) "$origin/movie/$credentials/${movie.id}.${movie.extension}" else "$origin/hls/vod/${movie.id}/index.m3u8")
        }
        val series = data.categories.series.associate { it.id to it.name }
        data.series.forEach { show ->
            show.seasons.forEach { season ->
                season.episodes.forEach { episode ->
                    entry("", "${show.name} S%02dE%02d".format(season.number, episode.number), show.poster, series[show.category].orEmpty(),
                        if (credentials != null) "$origin/series/$credentials/${episode.id}.mp4" else "$origin/hls/vod/${episode.id}/index.m3u8")
                }
            }
        }
    }

    /** The XMLTV guide of every channel, by its epg id. */
    fun xmltv(): String = buildString {
        fun esc(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"liga-painel-stand-in\">\n")
        data.channels.forEach { channel ->
            append("  <channel id=\"").append(esc(channel.epgId)).append("\"><display-name>").append(esc(channel.name))
                .append("</display-name><icon src=\"").append(esc(panel.origin + channel.logo)).append("\"/></channel>\n")
        }
        data.programmes().forEach { programme ->
            append("  <programme start=\"").append(xmltvTime.format(Instant.ofEpochSecond(programme.start)))
                .append("\" stop=\"").append(xmltvTime.format(Instant.ofEpochSecond(programme.stop)))
                .append("\" channel=\"").append(esc(programme.channel.epgId)).append("\"><title lang=\"pt\">")
                .append(esc(programme.title)).append("</title><desc lang=\"pt\">").append(esc(programme.description))
                .append("</desc></programme>\n")
        }
        append("</tv>\n")
    }

    /** A small plain picture for each logo and poster the data names, its colour from the path. */
    fun artwork(exchange: HttpExchange, path: String) {
        val named = data.channels.any { it.logo == path } || data.movies.any { it.poster == path } || data.series.any { it.poster == path }
        if (!named) return panel.send(exchange, 404, "text/plain", "não encontrado".toByteArray())
        val poster = path.startsWith("/posters/")
        val image = BufferedImage(if (poster) 60 else 64, if (poster) 90 else 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            // The colour is derived from String.hashCode of the path, so a given path gets the
            // same colour on every run.
            color = Color(path.hashCode() and 0xFFFFFF)
            fillRect(0, 0, image.width, image.height)
            dispose()
        }
        // Any path that does not end in .png is encoded as JPEG, whatever its extension.
        val format = if (path.endsWith(".png")) "png" else "jpg"
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
        panel.send(exchange, 200, if (format == "png") "image/png" else "image/jpeg", bytes)
    }

    /** Stalker links: only the path a create_link play token was issued for. */
    fun stalkerStream(exchange: HttpExchange, path: String, query: Map<String, String>) {
        val allowed = panel.playTokens[query["play_token"].orEmpty()]
        // The play token is matched by path prefix only and is never removed here. It therefore
        // stays valid for repeated requests and for any path under the one it was issued for.
        if (allowed == null || !path.startsWith(allowed)) return panel.send(exchange, 403, "text/plain", "Token inválido".toByteArray())
        stream(exchange, path, label = allowed.trim('/').substringAfterLast('/'))
    }

    /**
     * `.m3u8`: a two-segment HLS playlist (live ones without an end); `seg0.ts`/`seg1.ts` below
     * it: the segments; anything else: both segments as one progressive MPEG-TS file.
     */
    fun stream(exchange: HttpExchange, path: String, label: String = path.split('/').getOrNull(3).orEmpty()) {
        if (path.startsWith("/hls/")) {
            val segments = path.split('/')
            val known = if (segments.getOrNull(2) == "live") data.channel(label) != null else data.movie(label) != null || data.episode(label) != null
            if (!known) return panel.send(exchange, 404, "text/plain", "não encontrado".toByteArray())
        }
        val name = path.substringAfterLast('/')
        val suffix = exchange.requestURI.rawQuery?.let { "?$it" }.orEmpty()
        when {
            name.endsWith(".m3u8") -> {
                val base = name.removeSuffix(".m3u8")
                // Live is decided by /live/ anywhere in the path, which covers both /hls/live/ and
                // Xtream /live/ paths. These playlists have no ENDLIST tag, and the media sequence
                // stays at 0, so a player that reloads one keeps seeing the same two segments.
                val live = "/live/" in path
                val playlist = buildString {
                    append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n")
                    // Segment URIs are relative to the playlist and repeat its query string, so a
                    // play_token passed to the playlist also reaches each segment request.
                    repeat(2) { append("#EXTINF:2.0,\n").append(base).append("/seg").append(it).append(".ts").append(suffix).append('\n') }
                    if (!live) append("#EXT-X-ENDLIST\n")
                }
                panel.send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toByteArray())
            }
            name == "seg0.ts" || name == "seg1.ts" -> panel.send(exchange, 200, "video/mp2t", segment(label))
            else -> panel.send(exchange, 200, "video/mp2t", segment(label) + segment(label))
        }
    }

    /** PAT and PMT (one program, its id from the data) followed by null packets: 20 packets. */
    private fun segment(label: String): ByteArray {
        // The program number comes from the last four digits of the label, or is 1 when the label
        // has no digits or they are all zero. For example, ch1234567 gives 4567.
        val program = (label.filter(Char::isDigit).takeLast(4).toIntOrNull() ?: 1).coerceAtLeast(1)
        fun section(tableId: Int, id: Int, body: ByteArray): ByteArray {
            val head = byteArrayOf(tableId.toByte(), (0xB0 or ((body.size + 9) shr 8)).toByte(), (body.size + 9).toByte(),
                (id shr 8).toByte(), id.toByte(), 0xC1.toByte(), 0, 0)
            val crc = crc32(head + body)
            return head + body + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        }
        fun packet(pid: Int, payload: ByteArray) = ByteArray(188) { 0xFF.toByte() }.also { packet ->
            byteArrayOf(0x47, (0x40 or (pid shr 8)).toByte(), pid.toByte(), 0x10, 0).copyInto(packet)
            payload.copyInto(packet, 5)
        }
        val pat = section(0x00, 1, byteArrayOf((program shr 8).toByte(), program.toByte(), 0xF0.toByte(), 0x00))
        val pmt = section(0x02, program, byteArrayOf(0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00, 0x1B, 0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00))
        val out = ByteArrayOutputStream()
        out.write(packet(0x0000, pat))
        out.write(packet(0x1000, pmt))
        // The fill packets are null packets, which decoders discard, so a player finds the program
        // tables but no audio or video data.
        repeat(18) { out.write(ByteArray(188) { index -> when (index) { 0 -> 0x47; 1 -> 0x1F; 2 -> 0xFF.toByte(); 3 -> 0x10; else -> 0xFF.toByte() } }) }
        return out.toByteArray()
    }

    /** CRC-32/MPEG-2 of a PSI section. */
    private fun crc32(bytes: ByteArray): Int {
        var crc = -1
        for (byte in bytes) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 24)
            // The CRC is computed MSB-first with initial value all ones and no final xor, the CRC
            // form that MPEG-2 PSI sections use.
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }
}
