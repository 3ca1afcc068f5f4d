package pt.liga.iptv.providers

import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.Programme
import pt.liga.iptv.domain.ProgrammeSink
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.ReplaySupport
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.domain.StreamKind
import pt.liga.iptv.stubs.panel.IptvPanel

/**
 * The three protocols through the providers as LigaApplication builds them, against the stand-in
 * panel: log in, categories and items, a playable link, the guide; and the app's own refusal.
 * Robolectric only for the XMLTV pull parser the platform supplies.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PanelProvidersTest {
    private class Collected : CatalogSink {
        val categories = mutableListOf<Category>()
        val items = mutableListOf<CatalogItem>()
        val seasons = mutableListOf<CatalogItem>()
        override suspend fun category(category: Category) { categories += category }
        override suspend fun item(item: CatalogItem) { items += item }
        override suspend fun season(item: CatalogItem) { seasons += item }
    }

    private class Guide : ProgrammeSink {
        val programmes = mutableListOf<Programme>()
        override suspend fun programme(programme: Programme) { programmes += programme }
    }

    /** What the player would get: the first bytes of the resolved link, classified. */
    private suspend fun fetched(url: String, headers: Map<String, String>): StreamKind =
        http.read(url, headers) { response ->
            StreamClassification.classify(response.header("Content-Type"), response.body!!.bytes())
        }

    private fun refused(block: suspend () -> Unit): ProviderFailure.Reason = try {
        runBlocking { block() }
        fail("a fonte devia recusar")
        error("")
    } catch (failure: ProviderFailure) {
        failure.reason
    }

    @Test
    fun stalkerPortalLogsInListsResolvesAndReadsTheGuide() = runBlocking {
        val config = SourceConfig(Protocol.STALKER, "${panel.origin}/c/", mac = "00:1A:79:4C:00:01")
        val session = stalker.authenticate(config)
        assertTrue(session.endpoint.endsWith("/server/load.php") && session.token.isNotBlank())

        val live = Collected()
        // Five channels in pages of three: the pagination must walk two pages.
        assertEquals(5, stalker.catalog(session, Module.LIVE, live).items)
        assertEquals(listOf("Notícias", "Desporto", "Infantil"), live.categories.map { it.name })
        assertEquals(setOf("101", "102", "103", "104", "105"), live.items.map { it.providerId }.toSet())
        val channel = live.items.first { it.providerId == "101" }
        assertEquals(live.categories.first().key, channel.categoryKey)

        val link = stalker.resolve(session, channel)
        assertTrue(link.url.contains("play_token="))
        assertEquals(StreamKind.HLS, fetched(link.url, link.headers))

        val series = Collected()
        stalker.catalog(session, Module.SERIES, series)
        val show = series.items.first { it.providerId == "801" }
        val episodes = Collected()
        assertEquals(3, stalker.episodes(session, show, episodes).items)
        assertEquals(listOf(1, 2), episodes.seasons.map { it.season })
        assertEquals(StreamKind.HLS, stalker.resolve(session, episodes.items.first()).let { fetched(it.url, it.headers) })

        val movies = Collected()
        stalker.catalog(session, Module.MOVIES, movies)
        val movie = movies.items.first { it.providerId == "501" }
        assertEquals(ContentKind.MOVIE, movie.kind)
        assertTrue(stalker.movieSynopsis(session, movie).startsWith("Um maquinista"))

        val guide = Guide()
        assertTrue(stalker.epg(session, guide).items > 0)
        assertTrue(guide.programmes.any { it.channelId == "101" && it.title.isNotBlank() })

        // Replay: yesterday's archived programmes of an archive channel, and a link to one.
        assertEquals(ReplaySupport.AVAILABLE, stalker.replaySupport(session))
        val yesterday = LocalDate.now(ZoneId.systemDefault()).minusDays(1)
        val aired = stalker.archivedGuideDay(session, "101", yesterday)
        assertTrue(aired.isNotEmpty() && aired.zipWithNext().all { (a, b) -> a.startsAt < b.startsAt })
        val replay = stalker.resolveReplay(session, channel, aired.first())
        assertEquals(StreamKind.HLS, fetched(replay.url, replay.headers))
    }

    @Test
    fun stalkerUnknownMacIsRefusedAsAuth() {
        val config = SourceConfig(Protocol.STALKER, "${panel.origin}/c/", mac = "00:1A:79:FF:FF:FF")
        assertEquals(ProviderFailure.Reason.AUTH, refused { stalker.authenticate(config) })
    }

    @Test
    fun xtreamPanelLogsInListsResolvesAndReadsTheGuide() = runBlocking {
        val config = SourceConfig(Protocol.XTREAM, panel.origin, username = "liga", password = "segredo-1")
        assertEquals(config, xtream.authenticate(config))

        val live = Collected()
        assertEquals(5, xtream.catalog(config, Module.LIVE, live).items)
        assertEquals(3, live.categories.size)
        val channel = live.items.first { it.providerId == "103" }
        assertEquals("${panel.origin}/live/liga/segredo-1/103.ts", xtream.resolve(config, channel).url)
        assertEquals(StreamKind.TS, fetched(channel.playback, emptyMap()))

        val movies = Collected()
        xtream.catalog(config, Module.MOVIES, movies)
        val movie = movies.items.first { it.providerId == "502" }
        assertTrue(movie.playback.endsWith("/movie/liga/segredo-1/502.mkv"))
        assertTrue(xtream.movieSynopsis(config, movie).startsWith("Dois irmãos"))

        val series = Collected()
        xtream.catalog(config, Module.SERIES, series)
        val episodes = Collected()
        assertEquals(3, xtream.episodes(config, series.items.first { it.providerId == "801" }, episodes).items)
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), episodes.items.map { it.season to it.episode })

        // xmltv.php comes gzip-encoded because the provider asks for it.
        val guide = Guide()
        assertTrue(xtream.epg(config, guide).items > 0)
        assertTrue(guide.programmes.any { it.channelId == "liga.desporto" })
        val next = Guide()
        assertTrue(xtream.shortEpg(config, "101", next, limit = 2) == 2 && next.programmes.all { it.title.isNotBlank() && !it.title.endsWith("=") })

        assertEquals(ReplaySupport.AVAILABLE, xtream.replaySupport(config))
        val aired = guide.programmes.last { it.channelId == "liga.noticias" && it.endsAt < System.currentTimeMillis() }
        val replay = xtream.resolveReplay(config, live.items.first { it.providerId == "101" }, aired)
        assertEquals(StreamKind.TS, fetched(replay.url, replay.headers))
    }

    @Test
    fun xtreamWrongPasswordIsRefusedAsAuth() {
        val config = SourceConfig(Protocol.XTREAM, panel.origin, username = "liga", password = "errada")
        assertEquals(ProviderFailure.Reason.AUTH, refused { xtream.authenticate(config) })
        assertEquals(ProviderFailure.Reason.AUTH, refused { xtream.catalog(config, Module.LIVE, Collected()) })
    }

    @Test
    fun m3uListIsSortedIntoModulesAndItsHeaderGuideIsRead() = runBlocking {
        val config = SourceConfig(Protocol.M3U, "${panel.origin}/playlist.m3u")
        m3u.verify(config)
        val sinks = Module.entries.associateWith { Collected() }
        val reports = m3u.catalogAll(config, sinks)
        assertEquals(5, reports.getValue(Module.LIVE).items)
        assertEquals(listOf(ContentKind.MOVIE), sinks.getValue(Module.MOVIES).items.map { it.kind }.distinct())
        // Four episodes and the two series minted from them.
        val series = sinks.getValue(Module.SERIES).items
        assertEquals(listOf("Bairro Alto", "Marés Vivas"), series.filter { it.kind == ContentKind.SERIES }.map { it.name }.sorted())
        assertEquals(4, series.count { it.kind == ContentKind.EPISODE })

        // The first channel carries #EXTVLCOPT's player identity into its request.
        val first = sinks.getValue(Module.LIVE).items.first()
        val request = m3u.resolve(config, first)
        assertEquals("LigaPlayer/1.0", request.headers["User-Agent"])
        assertEquals(StreamKind.HLS, fetched(request.url, request.headers))

        // The guide named by the list's header (relative, gzip file) is found and read.
        val guide = Guide()
        assertTrue(m3u.epg(config, guide).items > 0)
        assertEquals("header", m3u.lastEpgOrigin(config.endpoint))
        assertTrue(guide.programmes.any { it.channelId == first.epgId })
    }

    @Test
    fun m3uRefusedListGivesTheAppsFailure() {
        val config = SourceConfig(Protocol.M3U, "${panel.origin}/get.php?username=liga&password=errada&type=m3u_plus")
        assertEquals(ProviderFailure.Reason.AUTH, refused { m3u.catalog(config, Module.LIVE, Collected()) })
    }

    companion object {
        private lateinit var panel: IptvPanel
        private lateinit var spool: File
        private val http = HttpTransport()
        private lateinit var stalker: StalkerProvider
        private val xtream = XtreamProvider(http)
        private lateinit var m3u: M3uProvider

        @BeforeClass @JvmStatic
        fun start() {
            panel = IptvPanel()
            spool = Files.createTempDirectory("liga-providers").toFile()
            stalker = StalkerProvider(http, importDirectory = File(spool, "stalker-import"))
            m3u = M3uProvider(http, PlaylistSpool(File(spool, "m3u-import")))
        }

        @AfterClass @JvmStatic
        fun stop() {
            panel.close()
            spool.deleteRecursively()
        }
    }
}
