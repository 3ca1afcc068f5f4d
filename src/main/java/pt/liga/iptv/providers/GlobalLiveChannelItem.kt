package pt.liga.iptv.providers

import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.StalkerInfo
import pt.liga.iptv.domain.stableKey

/**
 * Checks one row and emits it. Any bad row throws, so a single malformed row fails the whole
 * channel listing.
 */
private suspend fun StalkerProvider.globalLiveChannelItem(
    row: Map<String, String>, allowed: Set<String>,
    identities: HashSet<String>, ordinals: MutableMap<String, Int>,
    probes: MutableMap<String, ArrayList<Pair<String, String>>>,
    sink: CatalogSink
) {
    val id = row.value("id", "ch_id")
    val name = row.value("name", "title")
    val category = row.value("tv_genre_id", "genre_id", "category_id")
    val command = row.value("cmd", "url")
    if (id.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, detail = "get-all-channels-missing-id")
    if (name.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, detail = "get-all-channels-missing-name")
    if (command.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, detail = "get-all-channels-missing-command")
    // A blank group gets its own detail so it can be told apart from a group that is not in the
    // allowed set.
    if (category !in allowed) {
        throw ProviderFailure(ProviderFailure.Reason.FORMAT, detail = if (category.isBlank()) "get-all-channels-missing-group" else "get-all-channels-unadvertised-group")
    }

    // The cap is checked before adding, so at most 25,000 channels are accepted.
    if (identities.size >= 25_000) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, detail = "get-all-channels-limit")
    // The identity pairs group and id, so one id may appear in several groups, but a repeat within
    // one group fails.
    if (!identities.add("$category\u0000$id")) {
        throw ProviderFailure(ProviderFailure.Reason.PAGINATION, detail = "get-all-channels-duplicate")
    }
    // The ordinals and probes maps must be seeded for every allowed group, or getValue throws.
    val position = ordinals.getValue(category)
    ordinals[category] = position + 1
    // Keeps only the first three id and command pairs per group.
    if ((probes.getValue(category)).size < 3) (probes.getValue(category)) += id to command
    sink.item(
        CatalogItem(
            key = stableKey("stalker-category-item", "LIVE", category, id, position.toString()),
            providerId = id,
            categoryKey = categoryKey(Module.LIVE, category),
            "",
            name = name,
            kind = ContentKind.LIVE,
            position = position,
            command = command,
            epgChannelId = row.value("xmltv_id", "epg_id").ifBlank { id },
            plot = row.value("description", "plot"),
            logoUrl = row.value("screenshot_uri", "cover", "logo"),
            stalker = StalkerInfo(
                contentType = "itv",
                streamType = "itv",
                archiveAvailable = row.archiveFlag()
            ),
            adult = AdultContent.identified(row, name)
        )
    )
}
