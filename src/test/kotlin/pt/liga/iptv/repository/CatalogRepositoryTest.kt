/*
 * Runs whole catalogue jobs through a CatalogRepository wired as the application wires it, against
 * a local IptvPanel that serves M3U, Xtream and Stalker data. Each test saves sources, syncs them,
 * then reads the results back through the repository's paged flows and direct queries. A sync is
 * started with backgroundSync.schedule and is treated as finished when its source leaves
 * requestedSources. Paged lists are read by presenting one PagingData and taking its first
 * snapshot. Some tests build a new repository over the same Room database to stand for a restarted
 * process. The tests also cover start-up recovery and failure records in the sync journal.
 */
package pt.liga.iptv.repository

import android.app.Application
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.CacheSecretBox
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SecretBox
import pt.liga.iptv.providers.HttpTransport
import pt.liga.iptv.providers.M3uProvider
import pt.liga.iptv.providers.PlaylistSpool
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.XtreamProvider
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.panel.IptvPanel

/**
 * The catalogue jobs through CatalogRepository as LigaApplication builds it, against the stand-in
 * panel: sources added and synced, browsed, searched, played, kept; the guide; recovery; failure.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The local panel whose origin every source URL is built from; it is closed after each test
     * together with the database.
     */
    private val panel = IptvPanel()
    /**
     * A file-backed database that outlives any one repository, so a repository built later on it
     * sees what an earlier one wrote.
     */
    private val db = Room.databaseBuilder(context, LigaDatabase::class.java, "liga-clean-v7.db").build()
    private lateinit var repo: CatalogRepository

    @Before
    fun start() {
        // Installed before the repository is built, because the repository builds its SecretBox in
        // repository().
        AndroidKeyStoreStandIn.install()
        repo = repository()
    }

    @After
    fun stop() {
        db.close()
        panel.close()
    }

    // As LigaApplication builds it.
    private fun repository(): CatalogRepository {
        val http = HttpTransport()
        return CatalogRepository(
            database = db,
            secrets = CacheSecretBox(SecretBox(), File(context.noBackupFilesDir, "cache-key-v2")),
            providers = mapOf(
                Protocol.STALKER to StalkerProvider(http, importDirectory = File(context.noBackupFilesDir, "stalker-import")),
                Protocol.XTREAM to XtreamProvider(http),
                Protocol.M3U to M3uProvider(http, PlaylistSpool(File(context.noBackupFilesDir, "m3u-import"))),
            ),
            defaultEpgUrl = MutableStateFlow(""),
        )
    }

    /**
     * The first Xtream account the panel knows; its username and password make valid credentials.
     */
    private val account get() = panel.data.xtream.accounts.first()

    /** Schedules a sync (catalogue, then guide) as the app does and waits until it is finished. */
    private suspend fun synced(source: String) {
        // schedule must accept the source; the wait then ends when the source leaves
        // requestedSources, and the test fails after 60 seconds.
        assertTrue(repo.backgroundSync.schedule(source))
        withTimeout(60_000) { repo.requestedSources.first { source !in it } }
    }

    /**
     * Takes the first feeds emission and the one feed for the module, failing if there is none or
     * more than one.
     */
    private suspend fun generation(source: String, module: String) =
        repo.feeds(source).first().single { it.module == module }.generation

    /** The first page of a paged list, as a screen would show it. */
    private suspend fun <T : Any> Flow<PagingData<T>>.page(): List<T> = coroutineScope {
        // Events are ignored; only the presenter's snapshot is needed.
        val presenter = object : PagingDataPresenter<T>(Dispatchers.Unconfined) {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) = Unit
        }
        // Started undispatched so the wait for the first page update is subscribed before
        // collection begins and cannot miss it.
        val shown = async(start = CoroutineStart.UNDISPATCHED) { presenter.onPagesUpdatedFlow.first() }
        val collecting = launch { presenter.collectFrom(first()) }
        withTimeout(10_000) { shown.await() }
        // Takes the items loaded by the first update, then cancels collection so coroutineScope
        // can return.
        presenter.snapshot().items.also { collecting.cancel() }
    }

    @Test
    fun m3uListIsSyncedBrowsedByCategorySearchedAndPlayed() = runBlocking {
        val source = repo.saveSource("Lista da sala", SourceConfig(Protocol.M3U, "${panel.origin}/playlist.m3u"))
        synced(source)

        val live = generation(source, "LIVE")
        val categories = repo.categories(live).page()
        assertEquals(panel.data.categories.live.map { it.name }, categories.map { it.name })
        // The first category listed is news, and an empty query returns all of its channels.
        val news = repo.contents(live, categories.first().id, "").page()
        assertEquals(listOf("Liga Notícias", "Liga Informação 24"), news.map { it.name })
        // An empty category and query list the whole module: three movies.
        assertEquals(3, repo.contents(generation(source, "MOVIES"), "", "").page().size)
        // The search matches "Liga Desporto" with an upper-case query.
        assertEquals(listOf("Liga Desporto"), repo.search(source, "DESPORTO").page().map { it.name })

        val request = repo.playback(news.first())
        assertEquals("${panel.origin}/hls/live/101/index.m3u8", request.url)
        // The list's own player identity goes with the first channel.
        assertEquals("LigaPlayer/1.0", request.headers["User-Agent"] ?: request.headers["user-agent"])
    }

    @Test
    fun xtreamPanelIsSyncedWithItsGuideAndKeepsFavouritesAndResumePosition() = runBlocking {
        val source = repo.saveSource("Painel", SourceConfig(Protocol.XTREAM, panel.origin, account.username, account.password))
        synced(source)

        val channels = repo.contents(generation(source, "LIVE"), "", "").page()
        assertEquals(panel.data.channels.map { it.name }, channels.map { it.name })
        val channel = channels.first()
        assertTrue(repo.playback(channel).url.startsWith("${panel.origin}/live/${account.username}/"))

        // The guide from xmltv.php: now and next of the first channel, and what follows.
        val now = System.currentTimeMillis()
        // Both must be found: the panel's guide has a programme covering the current time and one
        // after it.
        val current = repo.currentProgramme(channel)!!
        val next = repo.nextProgramme(channel)!!
        assertTrue(current.startsAt <= now && now < current.endsAt)
        assertEquals(current.endsAt, next.startsAt)
        assertEquals(listOf(current, next), repo.guide(channel).take(2))
        // The guide alone, as the 6-hourly worker refreshes it.
        assertEquals(CatalogRepository.EpgSyncOutcome.COMPLETED, repo.syncEpg(source))

        val movie = repo.contents(generation(source, "MOVIES"), "", "").page().first()
        repo.favourite(movie)
        // Stores a resume position of 42,000 ms for the movie.
        repo.played(movie, 42_000)
        // A new process reads them back.
        repo = repository()
        assertTrue(repo.isFavourite(movie))
        assertEquals(42_000L, repo.position(movie))
        assertEquals(listOf(movie.id), repo.activity(source, favourites = true).page().map { it.id })
    }

    @Test
    fun interruptedSyncIsRecoveredAtStartAndTheValidatedCatalogueStays() = runBlocking {
        val source = repo.saveSource("Lista", SourceConfig(Protocol.M3U, "${panel.origin}/playlist.m3u"))
        synced(source)
        val live = generation(source, "LIVE")
        // The process dies during a second sync: its attempt is running and its request stored.
        SyncJournal(db.dao(), source).start()
        db.dao().saveFeed(pt.liga.iptv.persistence.FeedEntity(source, "STAGING:REQUEST"))

        // Recovery runs on a new repository, as it would at app start.
        repo = repository()
        repo.recoverInterruptedSyncs()

        assertEquals("INTERRUPTED", repo.attempts(source).first().first().status)
        val feed = repo.feeds(source).first().single { it.module == "LIVE" }
        // The generation published by the first sync is still the one in use, and its five
        // channels are still there.
        assertEquals(live, feed.generation)
        assertTrue(feed.error.startsWith("Actualização interrompida."))
        assertEquals(5, repo.contents(live, "", "").page().size)
    }

    @Test
    fun failingPanelLeavesTheAppsOwnFailureInTheJournal() = runBlocking {
        // The wrong password "errada" makes the panel refuse the login.
        val source = repo.saveSource("Painel", SourceConfig(Protocol.XTREAM, panel.origin, account.username, "errada"))
        synced(source)

        val refused = ProviderFailure.Reason.AUTH.safeMessage
        // The failure kept for the source is the AUTH reason's safeMessage, and the journal's
        // details hold that same text.
        assertEquals(refused, repo.backgroundSync.failures.value[source])
        val attempt = repo.attempts(source).first().first()
        assertEquals("FAILED", attempt.status)
        assertTrue(attempt.details.contains(refused))
        // The sync failed, so the source still needs its first import.
        assertTrue(repo.needsFirstImport(source))
    }

    @Test
    fun seriesOpensWithItsSeasonsAndEpisodesOnXtreamAndStalker() = runBlocking {
        val sources = listOf(
            repo.saveSource("Painel", SourceConfig(Protocol.XTREAM, panel.origin, account.username, account.password)),
            repo.saveSource("Portal", SourceConfig(Protocol.STALKER, "${panel.origin}/c/", mac = panel.data.stalker.devices.first().mac)),
        )
        // The same series from the Xtream panel and from the Stalker portal must give the same
        // tree.
        for (source in sources) {
            synced(source)
            val series = repo.contents(generation(source, "SERIES"), "", "").page().first { it.name == "Marés Vivas" }
            assertEquals(SeriesTreeStore.TreeOutcome.Ready, repo.importSeriesTree(source, series))
            // The tree is published under its own metadata feed, "EPISODES:<series id>", apart
            // from the SERIES module.
            val tree = repo.metadataFeed(source, "EPISODES:${series.id}").first()!!.generation
            assertEquals(listOf(1, 2), repo.seasons(tree, series.id).page().map { it.season })
            val episodes = repo.episodes(tree, series.id, natural = true).page()
            // With natural = true, episodes come ordered by season and then by episode.
            assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), episodes.map { it.season to it.episode })
            assertTrue(repo.playback(episodes.first()).url.isNotBlank())
            // Opening it again finds the tree there.
            assertEquals(SeriesTreeStore.TreeOutcome.Ready, repo.importSeriesTree(source, series))
        }
    }

    @Test
    fun pastProgrammeOfAnArchivedChannelResolvesToAReplayLink() = runBlocking {
        val sources = listOf(
            repo.saveSource("Painel", SourceConfig(Protocol.XTREAM, panel.origin, account.username, account.password)),
            repo.saveSource("Portal", SourceConfig(Protocol.STALKER, "${panel.origin}/c/", mac = panel.data.stalker.devices.first().mac)),
        )
        val now = System.currentTimeMillis()
        for (source in sources) {
            synced(source)
            val channels = repo.contents(generation(source, "LIVE"), "", "").page()
            val archived = channels.first { it.name == "Liga Notícias" }
            assertTrue(repo.replaySupport(archived))
            // Yesterday's guide: from the portal's archive, or from the imported guide.
            val yesterday = java.time.LocalDate.now(java.time.ZoneOffset.UTC).minusDays(1)
            // When the portal has no archive for that day, the guide window covering yesterday's
            // UTC day (86,400,000 ms long) is used instead.
            val past = repo.archivedGuideDay(archived, yesterday).ifEmpty {
                val start = yesterday.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()
                repo.guideWindow(archived, start, start + 86_400_000L)
            }.first { it.title == "Jornal da Noite" }
            // The programme has already ended, so only a replay link can play it.
            assertTrue(past.endsAt < now)
            assertTrue(repo.replay(archived, past).url.startsWith(panel.origin))
        }
    }

    @Test
    fun panelExportedAsM3uIsSuggestedForXtreamAndRemovedWithItsCatalogue() = runBlocking {
        // An Xtream panel's own M3U export URL, with the account's credentials in the query.
        val list = "${panel.origin}/get.php?username=${account.username}&password=${account.password}&type=m3u_plus"
        val source = repo.saveSource("Exportada", SourceConfig(Protocol.M3U, list))
        synced(source)

        // The list still syncs as M3U, and the conversion waits for the user.
        assertEquals(5, repo.contents(generation(source, "LIVE"), "", "").page().size)
        // Recognising the Xtream panel behind the list offers a suggestion, and the journal
        // records that it awaits the user.
        assertTrue(repo.xtreamSuggestion(source).first() != null)
        assertTrue(repo.attempts(source).first().first().details.contains("XTREAM_AWAITING_USER_CONFIRMATION"))
        repo.dismissXtreamSuggestion(source)
        assertEquals(null, repo.xtreamSuggestion(source).first())

        // Deleting the only source leaves no sources and no feeds for it.
        repo.delete(source)
        assertTrue(repo.sources.first().isEmpty())
        assertTrue(repo.feeds(source).first().isEmpty())
    }

    @Test
    fun backupRestoreReplacesSourcesAndActivityWithoutPasswords() = runBlocking {
        val kept = repo.saveSource("Painel", SourceConfig(Protocol.XTREAM, panel.origin, account.username, account.password))
        // A catalogue row saved only to be marked favourite; no sync is needed for it.
        val row = ContentEntity("g", "501", kept, "501", "11", "Filme", "filme", "MOVIE", 0, "", "", "", "", 0, 0)
        repo.favourite(row)
        val payload = repo.captureBackupPayload(kept, hideAdult = false, resumePlayback = true, defaultEpgUrl = null)
        // Added after the payload was captured, so the restore must remove it.
        repo.saveSource("Depois do backup", SourceConfig(Protocol.M3U, "${panel.origin}/playlist.m3u"))

        repo.replaceFromBackupV2(payload)

        assertEquals(listOf(kept), repo.sources.first().map { it.id })
        // The password is not in the backup, so it comes back empty while the username is kept.
        assertEquals("", repo.config(kept).password)
        assertEquals(account.username, repo.config(kept).username)
        assertTrue(repo.isFavourite(row))
        assertEquals(kept, payload.preferences.lastSource)
    }
}
