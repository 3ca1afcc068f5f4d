/*
 * Checks a freshly loaded generation of series episodes and publishes it as the source's episode
 * feed and series metadata. publish rejects season conflicts and duplicate episodes, then pages
 * through the episodes counting those with a playable command. In one Room transaction it confirms
 * the source revision is unchanged, picks the generation to keep and drops the other.
 */
package pt.liga.iptv.repository

import androidx.room.withTransaction
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SeriesMetadataEntity

class SeriesTreePublisher(
    private val db: LigaDatabase,
    private val generations: GenerationStore,
    private val playable: (String) -> Boolean,
) {
    private val dao = db.dao()

    data class Outcome(val complete: Boolean, val error: String, val seasons: Int)

    suspend fun publish(
        source: String,
        title: String,
        titleGeneration: String,
        revision: String,
        generation: String,
        items: Int,
        previous: FeedEntity?,
    ): Outcome {
        // The staged generation must hold exactly the expected number of episodes, or check throws
        // IllegalStateException.
        check(dao.episodeCount(generation) == items)
        if (dao.conflictingTreeSeasons(generation) > 0) {
            throw ProviderFailure(
                ProviderFailure.Reason.FORMAT,
                evidence = "series-season-conflict",
            )
        }
        if (dao.duplicateTreeEpisodes(generation) > 0) {
            throw ProviderFailure(
                ProviderFailure.Reason.PAGINATION,
                evidence = "series-duplicate-episodes",
            )
        }
        dao.confirmProvidedSeasonNumbers(generation)
        var commands = 0
        var after = ""
        // Keyset paging, 60 rows after the last id seen; an empty page ends the loop through the
        // elvis break, so 130 episodes read pages of 60, 60, 10, then none.
        do {
            val rows = dao.playbackVerificationPage(generation, after, 60)
            commands += rows.count { playable(it.encryptedPlayback) }
            after = rows.lastOrNull()?.id ?: break
        } while (true)
        // With items 10 and commands 7 the tree is incomplete and the message reports 3 episodes.
        val complete = commands == items
        val error = if (complete) "" else
            "Metadados recebidos; comando de reprodução ausente em ${items - commands} episódios."
        return db.withTransaction {
            val current = dao.source(source)
            // Checking the revision inside the transaction aborts before any write if the source
            // was reconfigured during verification.
            if (current?.configurationRevision != revision) {
                throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, evidence = "source-changed")
            }
            // An incomplete tree keeps the previously published generation when there is one.
            val retained = if (!complete && !previous?.generation.isNullOrBlank()) {
                generations.removeGeneration(generation)
                checkNotNull(previous).generation
            } else {
                // Reached for a complete tree, or an incomplete one with no usable previous
                // generation, which is then published with its error text.
                dao.saveFeed(
                    FeedEntity(
                        source,
                        "EPISODES:$title",
                        generation,
                        System.currentTimeMillis(),
                        items,
                        error,
                    ),
                )
                previous?.generation?.takeIf { it != generation && it.isNotBlank() }?.let { generations.removeGeneration(it) }
                generation
            }
            // Seasons come from the retained generation, so on fallback they describe the previous
            // tree while items and commands describe the new one.
            val seasons = dao.metadataSeasonGroups(retained)
            dao.saveSeriesMetadata(
                SeriesMetadataEntity(
                    source,
                    title,
                    titleGeneration,
                    revision,
                    if (complete) "EPISODES_COMPLETE" else "EPISODES_UNSUPPORTED",
                    retained,
                    items,
                    seasons,
                    commands,
                    error,
                ),
            )
            Outcome(complete, error, seasons)
        }
    }
}
