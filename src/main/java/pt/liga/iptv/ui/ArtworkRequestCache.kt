package pt.liga.iptv.ui

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow

// Access-ordered LinkedHashMap of artwork requests that evicts the
// least-recently-used entry once it holds more than 96 entries.
class ArtworkRequestCache :
    LinkedHashMap<String, MutableStateFlow<Bitmap?>>(96, 0.75f, true) {
    /**
     * Runs after each insertion. Returning true drops the least-recently-accessed entry, keeping
     * at most 96 entries.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, MutableStateFlow<Bitmap?>>?,
    ) = size > 96
}
