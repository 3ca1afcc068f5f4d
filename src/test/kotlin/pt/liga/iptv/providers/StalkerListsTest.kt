/*
 * Tests the Stalker portal JSON reading: how pages are walked, which replies count as
 * contradictory, and how list bodies are read into flattened rows. Each test writes its JSON by
 * hand and feeds it through StalkerJson, which is backed by a temporary directory. Paging goes
 * through StalkerPagination with a fake fetch that serves pages from a map keyed by the "p"
 * parameter. Failures are checked only by their ProviderFailure reason.
 */
package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader
import java.io.StringReader
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig

class StalkerListsTest {
    /**
     * A fresh temporary directory for each test instance; StalkerJson works inside it and clean()
     * deletes it after every test.
     */
    private val directory = Files.createTempDirectory("stalker-json").toFile()
    private val json = StalkerJson(directory)

    @After
    fun clean() {
        directory.deleteRecursively()
    }

    /**
     * Builds one portal page of up to two records, each with an id, name "C<id>" and cmd "c <id>".
     * When total is null, "total_items" is left out entirely, so the pagination cannot know the
     * size of the list.
     */
    private fun page(ids: IntRange, total: Int?) =
        """{"js":{${total?.let { "\"total_items\":$it," }.orEmpty()}"max_page_items":2,"data":[${ids.joinToString(",") { "{\"id\":\"$it\",\"name\":\"C$it\",\"cmd\":\"c $it\"}" }}]}}"""

    /** Walks the pages as StalkerProvider does; returns the ids emitted and the pages asked for. */
    private fun walk(pages: Map<Int, String>): Pair<List<String>, List<Int>> {
        val ids = mutableListOf<String>()
        val requested = mutableListOf<Int>()
        // The fake fetch ignores its first two arguments, records the page number it was asked
        // for, and serves an empty data list for any page missing from the map.
        val pagination = StalkerPagination { _, _, parameters, emit ->
            val number = parameters.getValue("p").toInt()
            requested += number
            json.records(JsonReader(StringReader(pages[number] ?: """{"js":{"data":[]}}""")), emit)
        }
        runBlocking { pagination.paginateRich(SourceConfig(Protocol.STALKER, "http://portal.example/"), "itv", emptyMap()) { ids += it.value("id") } }
        return ids to requested
    }

    /**
     * Runs the block and returns the reason of the ProviderFailure it throws.
     */
    private fun failure(block: () -> Unit): ProviderFailure.Reason = (runCatching(block).exceptionOrNull() as ProviderFailure).reason

    @Test
    fun pagesAreWalkedFromOneUntilTheTotalAndAnEmptyFirstPageIsAskedAgainAsZero() {
        // A total of 5 with two items per page needs pages 1, 2 and 3. Page 3 brings the fifth id,
        // so page 4 is never requested.
        assertEquals((1..5).map(Int::toString) to listOf(1, 2, 3), walk(mapOf(1 to page(1..2, 5), 2 to page(3..4, 5), 3 to page(5..5, 5))))
        // Without a total, an empty page ends the list.
        assertEquals(listOf("1", "2") to listOf(1, 2), walk(mapOf(1 to page(1..2, null))))
        // Page 1 is empty but declares 2 items, so the walk asks for page 0, which holds both.
        assertEquals(listOf("1", "2") to listOf(1, 0), walk(mapOf(1 to page(IntRange.EMPTY, 2), 0 to page(1..2, 2))))
        // A declared empty catalogue is not asked again.
        assertEquals(emptyList<String>() to listOf(1), walk(mapOf(1 to page(IntRange.EMPTY, 0))))
    }

    @Test
    fun pagesThatContradictEachOtherFailAsPagination() {
        // Each map breaks a different rule: ids repeat on page 2, the total changes from 5 to 6,
        // the list stops at 2 of 5 because page 2 is empty, and page 1 holds 3 items against a
        // total of 2.
        val repeated = mapOf(1 to page(1..2, null), 2 to page(1..2, null))
        val totalChanged = mapOf(1 to page(1..2, 5), 2 to page(3..4, 6))
        val shortOfTotal = mapOf(1 to page(1..2, 5))
        val beyondTotal = mapOf(1 to page(1..3, 2))
        for (pages in listOf(repeated, totalChanged, shortOfTotal, beyondTotal)) {
            assertEquals(ProviderFailure.Reason.PAGINATION, failure { walk(pages) })
        }
    }

    @Test
    fun listShapesAndInBodyRefusals() {
        // Reads a whole body with the records extension and joins each row's id with its flattened
        // "info.genre" value. Rows without a genre give only the id, so a missing path reads as
        // empty.
        fun ids(body: String): List<String> {
            val ids = mutableListOf<String>()
            runBlocking { JsonReader(StringReader(body)).records { ids += it.value("id") + it.value("info.genre") } }
            return ids
        }
        // A bare array, js holding the array, js.data inside an envelope; nested objects flatten.
        assertEquals(listOf("1", "2"), ids("""[{"id":1},{"id":"2"}]"""))
        assertEquals(listOf("1"), ids("""{"js":[{"id":1}]}"""))
        assertEquals(listOf("1drama"), ids("""{"js":{"total_items":"1","data":[{"id":1,"info":{"genre":"drama"}}]}}"""))
        // A not_valid_token field fails as AUTH even when the list is present but empty.
        assertEquals(ProviderFailure.Reason.AUTH, failure { ids("""{"js":[],"not_valid_token":1}""") })
        // An error field fails the read even though js holds a valid row.
        assertEquals(ProviderFailure.Reason.PAGINATION, failure { ids("""{"js":[{"id":1}],"error":"Access denied"}""") })
        assertEquals(ProviderFailure.Reason.FORMAT, failure { ids("""{"js":{"data":{"id":1}}}""") })
        assertEquals(ProviderFailure.Reason.FORMAT, failure { ids("""{"js":{"total_items":"12.5","data":[]}}""") })

        // Rich rows keep inline series arrays aside, read back entry by entry.
        val entries = mutableListOf<String>()
        runBlocking {
            // Inside the series array, scalars come back typed "number" with their text in scalar.
            // The object comes back typed "object" with an empty scalar, so its id is read from
            // fields.
            json.records(JsonReader(StringReader("""{"js":{"data":[{"id":"9","name":"S","series":[1,2,{"id":"e3"}]}]}}"""))) { row ->
                row.entries("series") { entries += it.type + ":" + it.scalar.ifEmpty { it.fields.value("id") } }
            }
        }
        assertEquals(listOf("number:1", "number:2", "object:e3"), entries)
    }
}
