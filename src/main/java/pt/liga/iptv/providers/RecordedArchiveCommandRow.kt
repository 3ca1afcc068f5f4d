package pt.liga.iptv.providers

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.Programme

private fun recordedArchiveCommandRow(
    row: Map<String, String>,
    item: CatalogItem,
    programme: Programme,
    command: Ref.ObjectRef<String?>
) {
    val channelId = row.value("ch_id", "channel_id")
    // Rows for another channel are skipped, but rows without a channel id are accepted.
    if (channelId.isNotBlank() && channelId != item.providerId) return
    // Values up to 10^10 are taken as seconds and converted to milliseconds
    val starts = row.value("start_timestamp", "start", "start_time").toLongOrNull()?.let {
        if (it <= 10_000_000_000L) {
            // A value of 1,700,000,000 becomes 1,700,000,000,000 ms. A value below 1 becomes 0 and
            // is rejected below.
            if (it >= 1L && it < 9_223_372_036_854_776L) it * 1000 else 0L
        } else it
    } ?: return
    // The start must be within one minute of the programme start.
    if (starts <= 0L || abs(starts - programme.startsAt) > 60_000L) return
    val flag = row.value("mark_archive", "archive_available").trim().lowercase()
    if (flag in setOf("0", "false", "no")) return
    val commandText = row.value("cmd", "archive_cmd", "archive_url").ifBlank {
        row.value("id", "program_id", "archive_id").takeIf { it.matches(Regex("[0-9]{1,18}")) }?.let { "auto /media/$it.mpg" }
    }
    // The first non-null command wins. A row with no command does not block later rows.
    if (command.element == null) command.element = commandText
}
