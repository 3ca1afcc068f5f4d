/*
 * Stores a small catalogue in the Room database, closes it and opens the same file again, as after
 * a restart. It then reads back sources, feed, categories, contents, programmes and activity, with
 * and without the adult filter. A second test checks how seasons and episodes are ordered.
 */
package pt.liga.iptv.persistence

import android.app.Application
import androidx.paging.PagingSource
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LigaDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A var, so the restart step can swap in a new instance over the same file; close in After
     * then shuts whichever instance is current.
     */
    private var db = open()

    // As LigaApplication opens it.
    private fun open() = Room.databaseBuilder(context, LigaDatabase::class.java, "liga-clean-v7.db").build()

    @After
    fun close() = db.close()

    /**
     * Builds a LIVE row in generation g1 and source s1 with season and episode 0. Only id,
     * category, ordinal and adult vary, and the epg id is epg-<id>, so the programmes below belong
     * to channel a.
     */
    private fun content(id: String, category: String, ordinal: Int, adult: Boolean = false) = ContentEntity(
        "g1", id, "s1", "p-$id", category, "Canal $id", "canal $id", "LIVE", ordinal, "sealed-$id",
        "epg-$id", "", "", 0, 0, adult = adult,
    )

    /**
     * Loads one first page of up to 50 rows with no key, enough for every table here. The cast to
     * Page makes an Error or Invalid result fail the test.
     */
    private suspend fun <T : Any> PagingSource<Int, T>.all() =
        (load(PagingSource.LoadParams.Refresh(null, 50, false)) as PagingSource.LoadResult.Page).data

    @Test
    fun sourceCatalogueProgrammesAndActivityAreStoredAndReadBack() = runBlocking {
        val dao = db.dao()
        dao.saveSource(SourceEntity("s1", "Sala", "M3U", "sealed-config", 0, "r1"))
        dao.saveFeed(FeedEntity("s1", "LIVE", "g1", 1_000L, 3))
        dao.insertCategories(listOf(CategoryEntity("g1", "news", "Notícias", 1), CategoryEntity("g1", "adult", "XXX", 2, adult = true)))
        // b is inserted before a with a higher ordinal, so the later read shows that contents come
        // back by ordinal, not by insertion order.
        dao.insertContents(listOf(content("b", "news", 2), content("a", "news", 1), content("x", "adult", 3)))
        dao.insertProgrammes(
            listOf(
                ProgrammeEntity("g1", "epg-a", 0L, 1_000L, "Manhã", ""),
                ProgrammeEntity("g1", "epg-a", 1_000L, 2_000L, "Tarde", "Notícias da tarde"),
            ),
        )
        dao.saveActivity(ActivityEntity("s1", "a", favourite = true, lastPlayed = 500L, positionMs = 42_000L))

        // A restart opens the same file again.
        db.close()
        db = open()
        val reopened = db.dao()
        assertEquals(listOf("r1"), reopened.sources().first().map { it.configurationRevision })
        assertEquals("g1", reopened.feed("s1", "LIVE")?.generation)
        // The snapshot keeps the adult category in sort order, while the paged categories with
        // hideAdult drop it.
        assertEquals(listOf("news", "adult"), reopened.categorySnapshot("g1").map { it.id })
        assertEquals(listOf("Notícias"), reopened.categories("g1", hideAdult = true).all().map { it.name })
        assertEquals(listOf("a", "b"), reopened.categoryContents("g1", "news", hideAdult = false).all().map { it.id })
        assertEquals(emptyList<String>(), reopened.categoryContents("g1", "adult", hideAdult = true).all().map { it.id })
        // At 1000 the first slot has ended and the second begins, so the start bound counts and
        // the end bound does not; the guide from 1000 likewise skips Manhã.
        assertEquals("Tarde", reopened.currentProgramme("g1", "epg-a", 1_000L)?.title)
        assertEquals(listOf("Tarde"), reopened.guide("g1", "epg-a", 1_000L, 10).map { it.title })
        assertEquals(42_000L, reopened.activity("s1", "a")?.positionMs)
        assertEquals(listOf("a"), reopened.activityContents("s1", favourites = true, hideAdult = false).all().map { it.id })
        // b was never played or favourited, so it has no activity row and the lookup gives null.
        assertNull(reopened.activity("s1", "b"))
    }

    @Test
    fun seasonsAndEpisodesFollowTheNaturalOrder() = runBlocking {
        val dao = db.dao()
        fun episode(id: String, season: Int, episode: Int, ordinal: Int) = ContentEntity(
            "g1", id, "s1", id, "c", "Ep $id", "ep $id", "EPISODE", ordinal, "", "", "", "show", season, episode,
        )
        // The ordinals run e0=1, e22=2, e21=3, e11=4, the opposite of the natural order, so each
        // query's result shows which order it used.
        dao.insertContents(listOf(episode("e0", 0, 1, 1), episode("e22", 2, 2, 2), episode("e21", 2, 1, 3), episode("e11", 1, 1, 4)))
        // Season 0 (specials) goes last, episodes by number within a season; otherwise by ordinal.
        assertEquals(listOf(1, 2, 0), dao.seasons("g1", "show", hideAdult = false).all().map { it.season })
        assertEquals(
            listOf("e11", "e21", "e22", "e0"),
            dao.episodes("g1", "show", -1, natural = true, seasonKey = "", hideAdult = false).all().map { it.id },
        )
        // With natural false and season 2, e22 (ordinal 2) comes before e21 (ordinal 3) despite
        // its higher episode number; the natural query above passes -1 and gets episodes of every
        // season.
        assertEquals(listOf("e22", "e21"), dao.episodes("g1", "show", 2, natural = false, seasonKey = "", hideAdult = false).all().map { it.id })
    }
}
