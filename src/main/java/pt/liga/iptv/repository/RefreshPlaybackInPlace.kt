package pt.liga.iptv.repository

import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.persistence.PlaybackVerificationRow

/**
 * Rewrites each cached playback request's URL in place from `fresh`, keeping its other fields.
 * Rows are matched by their full id first, then by the part after the last ':'.
 * Returns how many requests actually received a new URL.
 */
internal suspend fun refreshPlaybackInPlace(importer: M3uCatalogImporter, rows: List<PlaybackVerificationRow>, fresh: Map<String, String>, proof: M3uModuleProof): Int {
    var updated = 0
    rows.forEach { row ->
        val cached = importer.gson.fromJson(importer.secrets.open(row.encryptedPlayback), PlaybackRequest::class.java)
        // A full-id match wins. The suffix after the last ':' is tried only if that fails, and for
        // an id without ':' it repeats the full-id lookup.
        val newUrl = fresh.entries.firstOrNull { it.key == row.id }?.key?.let { fresh[it] }
            ?: fresh.entries.firstOrNull { it.key == row.id.substringAfterLast(':') }?.key?.let { fresh[it] }
        // Unmatched rows and unchanged URLs cause no write and are not counted.
        if (newUrl != null && newUrl != cached.url) {
            importer.dao.updatePlayback(proof.generation, row.id, importer.secrets.sealPlayback(importer.gson.toJson(cached.copy(url = newUrl))))
            updated++
        }
    }
    return updated
}
