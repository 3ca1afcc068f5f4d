/*
 * Room row for one content item, keyed by generation plus id, so one id may appear once per
 * generation.
 */
package pt.liga.iptv.persistence

import androidx.room.Entity
import androidx.room.Index

/**
 * Index order counts: filters fixing generation, then kind and categoryId can use it; searchName
 * alone cannot.
 */
@Entity(
    tableName = "content_items",
    primaryKeys = ["generation", "id"],
    indices = [
        Index(value = ["generation", "kind", "categoryId", "searchName"]),
    ],
)
data class ContentEntity(
    val generation: String,
    val id: String,
    val sourceId: String,
    val providerId: String,
    val categoryId: String,
    val name: String,
    val searchName: String,
    val kind: String,
    val ordinal: Int,
    val encryptedPlayback: String,
    val epgId: String,
    val description: String,
    val parentKey: String,
    val season: Int,
    val episode: Int,
    val seasonKey: String = "",
    val stalkerOrigin: String = "",
    val adult: Boolean = false,
)
