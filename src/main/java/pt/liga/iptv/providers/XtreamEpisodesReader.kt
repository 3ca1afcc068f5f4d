package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.domain.stableKey

/**
 * Streams one series' episodes into sink; count is shared, so numbering continues across calls.
 */
private class XtreamEpisodesReader(
    private val sink: CatalogSink,
    private val series: CatalogItem,
    private val count: Ref.IntRef,
    private val provider: XtreamProvider,
    private val config: SourceConfig,
) {
    suspend operator fun invoke(reader: JsonReader) {
        reader.beginObject()
        var found = false
        while (reader.hasNext()) {
            // Only the "episodes" member is read; every other top-level value is skipped.
            if (reader.nextName() != "episodes") { reader.skipValue(); continue }
            found = true
            if (reader.peek() != JsonToken.BEGIN_OBJECT) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            reader.beginObject()
            while (reader.hasNext()) {
                // Season keys must be integer strings such as "1"; any other key fails the whole
                // response.
                val season = reader.nextName().toIntOrNull() ?: throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                reader.beginArray()
                while (reader.hasNext()) {
                    // Checked per episode so that cancellation stops long lists promptly.
                    coroutineContext.ensureActive()
                    val row = record(reader)
                    val id = row.value("id")
                    val extension = row.value("container_extension").ifBlank { "mp4" }
                    // An episode without an id fails the whole response.
                    if (id.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                    // The key and the order both take count before the increment (say 7), so a
                    // repeated id still gets a distinct key.
                    sink.item(
                        CatalogItem(
                            stableKey("xtream-episode", series.key, id, count.element.toString()),
                            id,
                            series.categoryKey,
                            "",
                            row.value("title", "name").ifBlank {
                                "Episódio ${row.int("episode_num")}"
                            },
                            ContentKind.EPISODE,
                            count.element++,
                            row.value("direct_source").ifBlank {
                                // direct_source is used as given; otherwise a series stream URL is
                                // built with an mp4 default extension.
                                provider.stream(config, "series", id, extension)
                            },
                            provider.playbackHeaders(
                                config,
                                row.value("direct_source").ifBlank {
                                    // The headers are built for the same URL as the item.
                                    provider.stream(config, "series", id, extension)
                                },
                            ),
                            plot = row.value("info.plot", "plot"),
                            seriesKey = series.key,
                            season = season,
                            episode = row.int("episode_num"),
                            adult = AdultContent.identified(row, row.value("title", "name")),
                        ),
                    )
                }
                reader.endArray()
            }
            reader.endObject()
        }
        reader.endObject()
        // A missing "episodes" member or trailing content after the root object is a format
        // failure.
        if (!found || reader.peek() != JsonToken.END_DOCUMENT) {
            throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        }
    }
}
