/*
 * Collects guide programmes belonging to one content row into a caller-supplied list.
 */
package pt.liga.iptv.repository

import pt.liga.iptv.domain.Programme
import pt.liga.iptv.domain.ProgrammeSink
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity

internal class ChannelGuideSink(
    private val row: ContentEntity,
    private val results: ArrayList<ProgrammeEntity>,
) : ProgrammeSink {
    override suspend fun programme(programme: Programme) {
        // A blank epgId falls back to providerId, so the stored id is never blank unless both are.
        val id = row.epgId.ifBlank { row.providerId }
        // Matching either id accepts feeds keyed by either, but every match is stored under the
        // resolved id.
        if (programme.channelId == row.providerId || programme.channelId == id) {
            results.add(
                ProgrammeEntity(
                    "", id, programme.startsAt, programme.endsAt,
                    programme.title, programme.description,
                ),
            )
        }
    }
}
