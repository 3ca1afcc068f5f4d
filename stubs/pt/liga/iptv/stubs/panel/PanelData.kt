// Stand-in for a user's IPTV panel (Stalker portal, Xtream Codes, M3U/XMLTV): the catalogue it
// serves, read from one data file (stubs/panel-data.json). Not part of the app.
package pt.liga.iptv.stubs.panel

import com.google.gson.Gson
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

class PanelData(
    val stalker: Stalker,
    val xtream: Xtream,
    val categories: Categories,
    val channels: List<Channel>,
    val movies: List<Movie>,
    val series: List<Series>,
    val schedule: List<Slot>,
) {
    class Stalker(val pageSize: Int, val archiveHours: Int, val devices: List<Device>)
    class Device(val mac: String, val login: String)
    class Xtream(val accounts: List<Account>)
    class Account(val username: String, val password: String, val status: String, val maxConnections: Int)
    class Categories(val live: List<Category>, val movies: List<Category>, val series: List<Category>)
    class Category(val id: String, val name: String)
    class Channel(val id: String, val number: Int, val name: String, val category: String, val epgId: String, val logo: String, val archive: Boolean)
    class Movie(val id: String, val name: String, val category: String, val year: Int, val extension: String, val poster: String, val plot: String)
    class Series(val id: String, val name: String, val category: String, val poster: String, val plot: String, val seasons: List<Season>)
    class Season(val number: Int, val episodes: List<Episode>)
    class Episode(val id: String, val number: Int, val title: String, val plot: String)
    class Slot(val channel: String, val start: String, val minutes: Int, val title: String, val description: String)

    /** One aired or scheduled programme; times in epoch seconds. */
    data class Programme(val id: String, val channel: Channel, val start: Long, val stop: Long, val title: String, val description: String)

    fun channel(id: String) = channels.firstOrNull { it.id == id }
    fun movie(id: String) = movies.firstOrNull { it.id == id }
    fun episode(id: String): Pair<Series, Episode>? = series.firstNotNullOfOrNull { show ->
        show.seasons.flatMap { it.episodes }.firstOrNull { it.id == id }?.let { show to it }
    }

    /**
     * The daily schedule laid over the days from the start of the archive window to tomorrow
     * (UTC), so the guide always has a past, a present and a future.
     */
    fun programmes(nowSeconds: Long = System.currentTimeMillis() / 1000): List<Programme> {
        val today = LocalDate.ofEpochDay(nowSeconds / 86_400)
        val first = today.minusDays((stalker.archiveHours + 23L) / 24)
        return generateSequence(first) { it.plusDays(1) }.takeWhile { !it.isAfter(today.plusDays(1)) }.flatMap { day ->
            schedule.mapNotNull { slot ->
                val channel = channel(slot.channel) ?: return@mapNotNull null
                val start = day.atTime(LocalTime.parse(slot.start)).toEpochSecond(ZoneOffset.UTC)
                Programme("${channel.id}${day.toString().replace("-", "")}${slot.start.replace(":", "")}", channel, start, start + slot.minutes * 60L, slot.title, slot.description)
            }
        }.sortedWith(compareBy({ it.channel.id }, { it.start })).toList()
    }

    fun programme(id: String) = programmes().firstOrNull { it.id == id }

    companion object {
        fun load(file: File = File("stubs/panel-data.json")): PanelData =
            file.reader(Charsets.UTF_8).use { Gson().fromJson(it, PanelData::class.java) }
    }
}
