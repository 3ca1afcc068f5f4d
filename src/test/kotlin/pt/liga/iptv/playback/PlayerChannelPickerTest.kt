package pt.liga.iptv.playback

import org.junit.Assert.assertEquals
import org.junit.Test
import pt.liga.iptv.persistence.ContentEntity

class PlayerChannelPickerTest {
    private fun row(id: String, generation: String = "g1", source: String = "s1", kind: String = "LIVE") =
        ContentEntity(generation, id, source, id, "c", "Canal $id", "canal $id", kind, 0, "", "", "", "", 0, 0)

    @Test
    fun onlyAnotherLiveChannelOfTheSameSourceIsASwitch() {
        val current = row("101")
        assertEquals(
            listOf(true, true, false, false, false),
            listOf(
                row("102"),
                // The same channel from a newer list generation is played again.
                row("101", generation = "g2"),
                row("101"),
                row("102", source = "s2"),
                row("502", kind = "MOVIE"),
            ).map { playerCanSwitchChannel(current, it) },
        )
    }
}
