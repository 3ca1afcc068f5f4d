package pt.liga.iptv.persistence

/**
 * One EPG entry of a generation, keyed by generation, channel and start time.
 */
data class ProgrammeEntity(
    val generation: String,
    val channelId: String,
    val startsAt: Long,
    val endsAt: Long,
    val title: String,
    val description: String,
)
