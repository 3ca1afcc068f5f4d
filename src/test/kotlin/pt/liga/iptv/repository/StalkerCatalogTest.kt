/*
 * Drives Stalker portal syncs through CatalogRepository and through the importer, checkpoint and
 * series-tree classes it uses. A full sync publishes each module category by category, and its
 * staging feeds and IMPORT: category rows are removed once it is done. The interruption tests
 * cancel the job from a callback, run recovery, and then check that a second run asks only for the
 * work still missing. The checkpoint tests call IntegralStalkerCheckpoints.prepare directly. They
 * check that a checkpoint is reused for the same revision, rebuilt for another revision, and not
 * saved when discovery fails.
 */
package pt.liga.iptv.repository

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.CacheSecretBox
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SecretBox
import pt.liga.iptv.persistence.SecretCodec
import pt.liga.iptv.providers.HttpTransport
import pt.liga.iptv.providers.M3uProvider
import pt.liga.iptv.providers.PlaylistSpool
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.XtreamProvider
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.panel.IptvPanel

/**
 * A Stalker portal through CatalogRepository as LigaApplication builds it, against the stand-in
 * panel: the catalogue synced category by category with checkpoints that an interrupted sync
 * resumes from, and a series tree that resumes at the season it stopped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StalkerCatalogTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val panel = IptvPanel()
    private val db = Room.databaseBuilder(context, LigaDatabase::class.java, "liga-clean-v7.db").build()
    private val http = HttpTransport()
    /**
     * Kept as a field so tests can authenticate with it and hand it straight to the importer and
     * the series store.
     */
    private val stalker = StalkerProvider(http, importDirectory = File(context.noBackupFilesDir, "stalker-import"))
    private lateinit var repo: CatalogRepository

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        repo = CatalogRepository(
            database = db,
            secrets = CacheSecretBox(SecretBox(), File(context.noBackupFilesDir, "cache-key-v2")),
            providers = mapOf(
                Protocol.STALKER to stalker,
                Protocol.XTREAM to XtreamProvider(http),
                Protocol.M3U to M3uProvider(http, PlaylistSpool(File(context.noBackupFilesDir, "m3u-import"))),
            ),
            defaultEpgUrl = MutableStateFlow(""),
        )
    }

    @After
    fun stop() {
        db.close()
        panel.close()
    }

    /**
     * Every test uses the same MAC for the portal source.
     */
    private suspend fun portal() =
        repo.saveSource("Portal da sala", SourceConfig(Protocol.STALKER, "${panel.origin}/c/", mac = "00:1A:79:4C:00:01"))

    /**
     * Reads the published generation straight from the DAO, failing if the module has no feed.
     */
    private suspend fun generation(source: String, module: String) = db.dao().feed(source, module)!!.generation

    @Test
    fun portalSyncsLiveMoviesAndSeriesCategoryByCategory() = runBlocking {
        val source = portal()
        repo.sync(source, epg = false)
        val dao = db.dao()

        val live = generation(source, "LIVE")
        assertEquals(panel.data.categories.live.map { it.name }, dao.categorySnapshot(live).map { it.name })
        assertEquals(5, dao.rootCount(live))
        assertEquals(3, dao.rootCount(generation(source, "MOVIES")))
        val series = generation(source, "SERIES")
        assertEquals(panel.data.series.size, dao.rootCount(series))
        // The checkpoints are gone once the modules are published.
        assertTrue(Module.entries.none { dao.feed(source, "STAGING:${it.name}") != null })
        assertTrue(dao.portalCategories(source).none { it.module.startsWith("IMPORT:") })
    }

    @Test
    fun interruptedSyncResumesFromItsCheckpoint() = runBlocking {
        val source = portal()
        // Authenticated once and reused for both runs, so both runs target the same portal
        // session.
        val config = stalker.authenticate(repo.config(source))
        // Counts sink creations, one for each category page stage the importer starts.
        val pages = AtomicInteger()
        // The importer as CatalogRepository builds it, with page stages counted and a status
        // callback that can stop the sync after its first committed page.
        fun importer(interrupt: () -> Unit) = IntegralStalkerImporter(
            repo.db, repo.generationStore, repo::journal,
            setStatus = { _, status -> if ((status?.received ?: 0) > 0) interrupt() },
            integralSinkFactory = { s, module, global ->
                val sinks = repo.integralSinkFactory(s, module, global)
                IntegralStalkerSinkFactory { generation, maxRows, metrics -> pages.incrementAndGet(); sinks.create(generation, maxRows, metrics) }
            },
            toItem = repo::toItem,
            publishTitles = repo::publishStalkerTitles,
        )
        lateinit var sync: Job
        // Started lazily so that sync is assigned before the body can run and call sync.cancel()
        // from the status callback.
        sync = launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            importer(interrupt = { sync.cancel() }).run(source, stalker, config, listOf(Module.LIVE))
        }
        sync.join()
        assertTrue(sync.isCancelled)
        val dao = db.dao()
        // The cancelled run never published LIVE, but it left its staging feed and at least one
        // completed category behind.
        assertNull(dao.feed(source, "LIVE"))
        val checkpoint = dao.feed(source, "STAGING:LIVE")!!
        val done = dao.portalModuleCategories(source, "IMPORT:LIVE").filter { it.complete }
        assertTrue(done.isNotEmpty())

        // The app starts again: recovery of interrupted syncs keeps the checkpoint and its pages.
        repo.recoverInterruptedSyncs()
        // One page per category in the panel; the resumed sync asks only for the unfinished ones.
        pages.set(0)
        importer(interrupt = {}).run(source, stalker, config, listOf(Module.LIVE))
        // Categories finished before the interruption are skipped, so the second run creates pages
        // only for the rest.
        assertEquals(panel.data.categories.live.size - done.size, pages.get())
        assertEquals(5, dao.rootCount(generation(source, "LIVE")))
        assertNull(dao.feed(source, "STAGING:LIVE"))
        // After publishing, the checkpoint's own staging generation is emptied along with its
        // feed.
        assertTrue(dao.categorySnapshot(checkpoint.generation).isEmpty())
    }

    @Test
    fun interruptedSeriesTreeResumesAtTheSeasonItStopped() = runBlocking {
        val source = portal()
        repo.sync(source, epg = false)
        val dao = db.dao()
        // The series with provider id "801" is the one whose tree is interrupted.
        val show = dao.rootPage(generation(source, "SERIES"), 0, 10).first { it.providerId == "801" }
        lateinit var open: Job
        // The store as CatalogRepository builds it, with a codec that stops the import once the
        // last episode of the first season is stored: the second season is never asked for.
        val secrets = object : SecretCodec by repo.secrets {
            override fun sealPlayback(plain: String): String {
                if ("80102" in plain) open.cancel()
                return repo.secrets.sealPlayback(plain)
            }
        }
        val store = SeriesTreeStore(repo.db, repo.generationStore, secrets, mapping = { repo.toItem(it) })
        // Lazy for the same reason as the sync job above: open must be assigned before
        // sealPlayback can cancel it.
        open = launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            store.importTree(source, show, stalker.authenticate(repo.config(source)), stalker)
        }
        open.join()
        val marker = "STAGING:SEASONS:${show.id}"
        // One season's staging feed remains after the interruption: the season stored before the
        // cancel.
        assertEquals(1, dao.sourceFeeds(source).count { it.module.startsWith("$marker:") })

        // Opened again, the tree asks for the second season only and is whole.
        assertEquals(SeriesTreeStore.TreeOutcome.Ready, repo.importSeriesTree(source, show))
        val tree = generation(source, "EPISODES:${show.id}")
        assertEquals(2, dao.seasonCount(tree))
        assertEquals(3, dao.episodeCount(tree))
        // A completed tree leaves no season staging feeds behind.
        assertTrue(dao.sourceFeeds(source).none { it.module.startsWith(marker) })
    }

    @Test
    fun checkpointIsKeptForItsRevisionAndRebuiltForAnother() = runBlocking {
        val checkpoints = IntegralStalkerCheckpoints(db, repo.generationStore)
        val discovered = AtomicInteger()
        // Counts each discovery call and returns two categories, each paired with a string.
        val discover: suspend () -> List<Pair<Category, String>> = {
            discovered.incrementAndGet()
            listOf(Category("k1", "Notícias", 0) to "1", Category("k2", "Desporto", 1) to "2")
        }
        val first = checkpoints.prepare("s1", Module.LIVE, "r1", discover)
        assertEquals(listOf("k1", "k2"), first.cursors.map { it.categoryId }.sorted())
        // Each new cursor starts at page 1.
        assertEquals(listOf(1, 1), first.cursors.map { it.nextPage })

        // The same revision resumes the stored checkpoint without asking for categories again.
        val again = checkpoints.prepare("s1", Module.LIVE, "r1", discover)
        assertEquals(first.stage.generation, again.stage.generation)
        // The same generation is reused and discovery is not called a second time.
        assertEquals(1, discovered.get())

        // Another revision drops the checkpoint with its generation and discovers again.
        val rebuilt = checkpoints.prepare("s1", Module.LIVE, "r2", discover)
        assertNotEquals(first.stage.generation, rebuilt.stage.generation)
        assertEquals(2, discovered.get())
        assertTrue(rebuilt.cursors.all { it.revision == "r2" })
        // The old checkpoint's generation is emptied when a new revision replaces it.
        assertTrue(db.dao().categorySnapshot(first.stage.generation).isEmpty())
    }

    @Test
    fun failedDiscoverySavesNoCheckpoint() = runBlocking {
        val checkpoints = IntegralStalkerCheckpoints(db, repo.generationStore)
        try {
            // The discovery error (IllegalStateException from error()) passes out of prepare.
            checkpoints.prepare("s1", Module.MOVIES, "r1") { error("sem categorias") }
            fail("a descoberta devia falhar")
        } catch (_: IllegalStateException) {
        }
        // Neither a staging feed nor IMPORT categories are written when discovery fails.
        assertNull(db.dao().feed("s1", "STAGING:MOVIES"))
        assertTrue(db.dao().portalModuleCategories("s1", "IMPORT:MOVIES").isEmpty())
    }
}
