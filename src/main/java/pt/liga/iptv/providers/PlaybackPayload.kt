package pt.liga.iptv.providers

import com.google.gson.stream.JsonWriter

import java.io.StringWriter

import pt.liga.iptv.domain.CatalogItem

internal object PlaybackPayload {
    /** Encodes the item's URL, headers and poster as a JSON object; items with Stalker data are rejected. */
    fun encode(item: CatalogItem): String {
        require(item.stalker == null)
        // The capacity is only an estimate. StringWriter grows if it is exceeded.
        val out = StringWriter(item.playback.length + 128 + item.poster.length)
        JsonWriter(out).use { writer ->
            writer.beginObject()
                .name("url").value(item.playback)
                .name("headers").beginObject()
            // Headers are written as JSON keys in the map's iteration order.
            for ((name, value) in item.headers) writer.name(name).value(value)
            writer.endObject().name("poster").value(item.poster).endObject()
        }
        return out.toString()
    }
}
