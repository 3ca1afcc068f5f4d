/*
 * Reads and writes per-user activity rows, keyed by source id and content id, on the IO
 * dispatcher. Reads go straight to the dao. Each write loads the existing row or builds a new
 * ActivityEntity, changes fields with copy, and saves it inside a Room transaction. Favourites and
 * history are returned as a paged Flow that uses the shared PagingConfig.
 */
package pt.liga.iptv.repository

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import pt.liga.iptv.persistence.ActivityEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.LigaDatabase

/** User activity: favourites, history, and resume positions. */
internal class ActivityStore(private val db: LigaDatabase, private val paging: PagingConfig) {
    internal val dao = db.dao()

    /** Favourites or history rows for one source. */
    fun activity(source: String, favourites: Boolean, hideAdult: Boolean = false): Flow<PagingData<ContentEntity>> =
        Pager(paging, pagingSourceFactory = { dao.activityContents(source, favourites, hideAdult) }).flow

    /** The newest [limit] entries of one [kind] that the user has opened. */
    suspend fun recentByKind(source: String, kind: String, limit: Int, hideAdult: Boolean = false): List<ContentEntity> = withContext(Dispatchers.IO) {
        // A blank source returns an empty list without querying the dao.
        if (source.isBlank()) return@withContext emptyList()
        dao.recentByKind(source, kind, limit, hideAdult)
    }

    suspend fun favourite(row: ContentEntity) = withContext(Dispatchers.IO) {
        db.withTransaction {
            // Toggles the flag, so two calls restore the first value. A missing row is created and
            // flipped from its constructor default.
            val activity = dao.activity(row.sourceId, row.id) ?: ActivityEntity(row.sourceId, row.id)
            dao.saveActivity(activity.copy(favourite = !activity.favourite))
        }
    }

    suspend fun isFavourite(row: ContentEntity): Boolean = withContext(Dispatchers.IO) {
        // A missing row counts as not a favourite.
        dao.activity(row.sourceId, row.id)?.favourite == true
    }

    suspend fun position(row: ContentEntity): Long = withContext(Dispatchers.IO) {
        // With no stored row, playback starts from 0.
        dao.activity(row.sourceId, row.id)?.positionMs ?: 0L
    }

    suspend fun markPlayed(row: ContentEntity) = withContext(Dispatchers.IO) {
        db.withTransaction {
            val activity = dao.activity(row.sourceId, row.id) ?: ActivityEntity(row.sourceId, row.id)
            // Only lastPlayed changes, so the saved resume position is kept.
            dao.saveActivity(activity.copy(lastPlayed = System.currentTimeMillis()))
        }
    }

    suspend fun played(row: ContentEntity, position: Long = 0) = withContext(Dispatchers.IO) {
        db.withTransaction {
            val activity = dao.activity(row.sourceId, row.id) ?: ActivityEntity(row.sourceId, row.id)
            // With the default position of 0, the resume point is reset to the start.
            dao.saveActivity(activity.copy(lastPlayed = System.currentTimeMillis(), positionMs = position))
        }
    }
}
