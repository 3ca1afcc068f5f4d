package pt.liga.iptv.providers

import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.StalkerInfo
import pt.liga.iptv.domain.stableKey

/**
 * Checks one channel row, adds its fields to the snapshot digest, then emits its category once and
 * the item. Any thrown failure aborts the whole snapshot.
 */
internal suspend fun StalkerProvider.stableGlobalLiveSnapshotInfo(
    row: Map<String, String>,
    seenIds: HashSet<String>,
    items: Ref.IntRef,
    advertised: Map<String, String>,
    seenCategories: HashSet<String>,
    sink: CatalogSink?,
    hash: MessageDigest
) {
    val providerId = row.value("id", "ch_id").trim()
    val name = row.value("name", "title").trim()
    val playback = row.value("cmd", "url").trim()
    val group = row.value("tv_genre_id", "genre_id", "category_id").trim()
    val epg = row.value("xmltv_id", "epg_id")
    if (providerId.isBlank() || name.isBlank() || playback.isBlank()) {
        throw ProviderFailure(ProviderFailure.Reason.FORMAT, null, "live-global-missing-fields")
    }
    if (!seenIds.add(providerId)) throw ProviderFailure(
        ProviderFailure.Reason.PAGINATION,
        null,
        "live-global-duplicate-channel"
    )
    // This check runs before hashing, so at most 25000 channels are accepted and the 25001st row
    // fails.
    if (items.element >= 25000) throw ProviderFailure(
        ProviderFailure.Reason.LIMIT,
        null,
        "live-global-limit"
    )
    // Field order is part of the digest, and epg is hashed untrimmed.
    listOf(providerId, group, name, playback, epg).forEach { value ->
        StalkerProvider.stableGlobalLiveSnapshotAdd(hash, value)
    }
    // Groups the server did not advertise all share one "__other__" category named "Outros".
    val categoryRemote = if (group in advertised) group else "__other__"
    val categoryProvider = categoryKey(Module.LIVE, categoryRemote)
    val categoryName = advertised[group] ?: "Outros"
    if (seenCategories.add(categoryProvider)) {
        sink?.category(
            Category(categoryProvider, categoryName, seenCategories.size - 1)
        )
    }
    val item = CatalogItem(
        key = stableKey("stalker-global-recovery", "LIVE", providerId),
        providerId = providerId,
        categoryProviderId = categoryProvider,
        categoryName = categoryName,
        name = name,
        contentKind = ContentKind.LIVE,
        items.element,
        playback = playback,
        epgChannelId = epg.ifBlank { providerId },
        plot = row.value("description", "plot"),
        cover = row.value("screenshot_uri", "cover", "logo", "icon"),
        info = StalkerInfo("itv", "itv", archive = archiveFlag(row)),
        isAdult = AdultContent.identified(row, name, categoryName),
    )
    // The counter still advances without a sink, so the limit and positions hold for digest-only
    // runs.
    if (sink == null) {
        items.element++
        return
    }
    sink.item(item.copy(key = sink.canonicalKey(item)))
    items.element++
}
