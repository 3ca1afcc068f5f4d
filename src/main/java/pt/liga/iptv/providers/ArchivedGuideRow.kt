package pt.liga.iptv.providers

import pt.liga.iptv.domain.Programme

private fun archivedGuideRow(
    row: Map<String, String>,
    found: LinkedHashMap<Long, Programme>,
    channelId: String,
    from: Long,
    until: Long,
    now: Long,
) {
    // Stops adding rows once 96 programmes are held.
    if (found.size >= 96) return
    val explicitChannel = row.value("ch_id", "channel_id")
    if (explicitChannel.isNotEmpty() && explicitChannel != channelId) return
    val title = row.value("name", "title").trim()
    val start = StalkerProvider.archivedGuideDayTime(row.value("start_timestamp", "start", "start_time")) ?: return
    val end = StalkerProvider.archivedGuideDayTime(row.value("stop_timestamp", "end_timestamp", "stop", "end", "end_time")) ?: return
    // Keeps only programmes that have already ended and that start within [from, until).
    if (title.isBlank() || start !in from until until || end <= start || end > now) return
    // If a start time repeats, the first row is kept.
    found.putIfAbsent(start, Programme(channelId, start, end, title, row.value("descr", "description").take(3_000)))
}
