/*
 * One EPG entry for a channel, with start, end, title and description.
 */
package pt.liga.iptv.domain

data class Programme(
    val channelId: String,
    val startsAt: Long,
    val endsAt: Long,
    val title: String,
    val description: String = "",
)
