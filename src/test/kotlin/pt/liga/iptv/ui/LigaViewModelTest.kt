/*
 * Runs LigaViewModel end to end under Robolectric against an IptvPanel. The setup builds a
 * CatalogRepository over a Room database, with Stalker, Xtream and M3U providers, and creates the
 * view model through a factory as the app does. The test adds a Stalker source and waits for its
 * sync to finish. It then walks categories, search, favourites, series, playback and the guide,
 * and finally builds a second view model to check that the selected source is restored.
 * Dispatchers.Main is swapped for a single-thread context, so the view model's main work runs on a
 * real thread while runBlocking waits on its flows under timeouts.
 */
package pt.liga.iptv.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.CacheSecretBox
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.Preferences
import pt.liga.iptv.persistence.SecretBox
import pt.liga.iptv.providers.HttpTransport
import pt.liga.iptv.providers.M3uProvider
import pt.liga.iptv.providers.PlaylistSpool
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.XtreamProvider
import pt.liga.iptv.repository.ArtworkStore
import pt.liga.iptv.repository.CatalogRepository
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.panel.IptvPanel

/**
 * The screens' jobs through LigaViewModel as MainActivity builds it (its factory, over the objects
 * LigaApplication makes), against the stand-in panel.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LigaViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val panel = IptvPanel()
    /**
     * A file-backed database under a fixed name, built when the test instance is constructed and
     * closed in stop. JUnit makes a new instance for each test method.
     */
    private val db = Room.databaseBuilder(context, LigaDatabase::class.java, "liga-clean-v7.db").build()
    // The view model's main thread.
    private val main = newSingleThreadContext("main")
    private val store = ViewModelStore()
    /**
     * A second store, because asking the same store again would hand back the cached view model
     * instead of building a new one from the factory.
     */
    private val nextStart = ViewModelStore()
    private lateinit var factory: ViewModelProvider.Factory
    private lateinit var vm: LigaViewModel

    @Before
    fun start() {
        // Installed before the repository and its SecretBox are built below.
        AndroidKeyStoreStandIn.install()
        // Work the view model dispatches to Dispatchers.Main runs on the single `main` thread
        // until stop resets it.
        Dispatchers.setMain(main)
        val http = HttpTransport()
        val repository = CatalogRepository(
            database = db,
            secrets = CacheSecretBox(SecretBox(), File(context.noBackupFilesDir, "cache-key-v2")),
            providers = mapOf(
                Protocol.STALKER to StalkerProvider(http, importDirectory = File(context.noBackupFilesDir, "stalker-import")),
                Protocol.XTREAM to XtreamProvider(http),
                Protocol.M3U to M3uProvider(http, PlaylistSpool(File(context.noBackupFilesDir, "m3u-import"))),
            ),
            defaultEpgUrl = MutableStateFlow(""),
        )
        // Kept as a field so that both stores build their view model the same way, over the same
        // repository and the same files and cache directories.
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and always returns a
            // LigaViewModel; it is only ever asked for that class.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LigaViewModel(repository, Preferences(context), ArtworkStore(File(context.cacheDir, "artwork-v1"))) as T
        }
        vm = ViewModelProvider(store, factory)[LigaViewModel::class.java]
    }

    @After
    fun stop() {
        // The stores are cleared first so the view models are cleared while Main is still set and
        // its thread is open; only then are Main reset, the thread closed, and the database and
        // panel closed.
        store.clear()
        nextStart.clear()
        Dispatchers.resetMain()
        main.close()
        db.close()
        panel.close()
    }

    /** The paged list as a screen shows it, once it is [ready] (or as it stands after 30 s). */
    private suspend fun <T : Any> Flow<PagingData<T>>.shown(ready: (List<T>) -> Boolean): List<T> = coroutineScope {
        // Only snapshot() is read, so the presenter runs on Unconfined and drops its UI events.
        val presenter = object : PagingDataPresenter<T>(Dispatchers.Unconfined) {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) = Unit
        }
        // collectLatest cancels the presenter's hold on an older PagingData as soon as a new one
        // arrives, for example after selectCategory or navigate, so the snapshot follows the
        // current query.
        val collecting = launch { collectLatest { presenter.collectFrom(it) } }
        try {
            // Polls every 20 ms. On timeout the block yields null and the helper returns the items
            // as they stand, so the caller's assertion reports the mismatch.
            withTimeoutOrNull(30_000) {
                while (!ready(presenter.snapshot().items)) delay(20)
            }
            presenter.snapshot().items
        } finally {
            // Cancelling the collector lets coroutineScope return; the collection would otherwise
            // keep it open.
            collecting.cancel()
        }
    }

    @Test
    fun portalIsAddedSyncedBrowsedSearchedAndPlayedWithItsSeriesAndGuide() = runBlocking {
        // The screen keeps the feed and the category page observed while it browses.
        val screen = launch(Dispatchers.IO) {
            launch { vm.currentFeed.collect {} }
            launch { vm.portalCategory.collect {} }
        }
        var added = false
        // The callback only sets a flag, which is checked after the sync waits below.
        vm.addSource("Portal da sala", SourceConfig(Protocol.STALKER, "${panel.origin}/c/", mac = "00:1A:79:4C:00:01")) { added = true }
        // single() fails if more than one source appears.
        val source = withTimeout(30_000) { vm.sources.first { it.isNotEmpty() } }.single().id
        // The source is taken as synced once it is selected, its feed has a non-blank generation,
        // and it has left requestedSources.
        withTimeout(60_000) {
            vm.selection.first { it.source == source }
            vm.currentFeed.first { it?.generation?.isNotBlank() == true }
            vm.requestedSources.first { source !in it }
        }
        assertTrue(added)

        // Live channels by category.
        val categories = vm.categories.shown { it.isNotEmpty() }
        // Names must match the panel's live categories in the same order.
        assertEquals(panel.data.categories.live.map { it.name }, categories.map { it.name })
        vm.selectCategory(categories.first().id)
        // Requiring every row to be in the chosen category keeps a page from before selectCategory
        // from passing as ready.
        val news = vm.contents.shown { rows -> rows.isNotEmpty() && rows.all { it.categoryId == categories.first().id } }
        assertEquals(listOf("Liga Notícias", "Liga Informação 24"), news.map { it.name })

        // Search, and a favourite found again under Favourites.
        vm.navigate(Destination.SEARCH)
        vm.search("DESPORTO")
        // An upper-case query must still find "Liga Desporto", and nothing else may match.
        assertEquals(listOf("Liga Desporto"), vm.contents.shown { rows -> rows.map { it.name } == listOf("Liga Desporto") }.map { it.name })
        vm.favourite(news.first())
        // Waiting for the message means the favourite has been stored before isFavouriteCell is
        // checked.
        withTimeout(10_000) { vm.message.first { it == "Favoritos actualizados." } }
        assertTrue(vm.isFavouriteCell(news.first()))
        vm.navigate(Destination.FAVOURITES)
        assertEquals(listOf("Liga Notícias"), vm.contents.shown { rows -> rows.map { it.name } == listOf("Liga Notícias") }.map { it.name })

        // A series opens with its seasons; a season shows its episodes.
        vm.navigate(Destination.SERIES)
        // first() throws if the row with providerId 801 never loads within the helper's 30 s.
        val show = vm.contents.shown { rows -> rows.any { it.providerId == "801" } }.first { it.providerId == "801" }
        vm.open(show)
        val seasons = vm.seasons.shown { it.size == 2 }
        vm.selectSeason(seasons.first().season, seasons.first().seasonKey)
        assertEquals(2, vm.episodes.shown { it.size == 2 }.size)

        // A channel plays: its stream link and guide come in.
        vm.navigate(Destination.TV)
        vm.play(news.first())
        // first() only lets through a value whose request is set, so the !! can never fail; it is
        // there for the nullable type.
        val playing = withTimeout(30_000) { vm.playback.first { it?.request != null } }!!
        assertEquals(news.first().id, playing.row.id)
        assertTrue(playing.request!!.url.startsWith(panel.origin))
        withTimeout(30_000) { vm.guide.first { it.isNotEmpty() } }

        // The guide screen's window for a channel.
        vm.loadGuideWindow(news.first())
        val window = withTimeout(30_000) { vm.guideProgrammes.first { it.isNotEmpty() } }
        assertTrue(vm.guideRow(news.first(), window).isNotEmpty())
        // screen is a child of runBlocking, and the test could not finish while its collectors
        // run.
        screen.cancel()

        // At the next start the last source comes back.
        val again = ViewModelProvider(nextStart, factory)[LigaViewModel::class.java]
        assertEquals(source, withTimeout(10_000) { again.selection.first { it.source.isNotBlank() } }.source)
    }
}
