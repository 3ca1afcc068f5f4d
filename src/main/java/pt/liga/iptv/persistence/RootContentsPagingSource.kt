/*
 * Reads paged ContentEntity rows through Room. The parent LimitOffsetPagingSource applies LIMIT
 * and OFFSET to the source query and re-creates the source when its tables change. convertRows
 * performs a single page read on a read-only connection from the database that ligaDao holds. It
 * binds the arguments, maps columns by name, collects one entity per row in cursor order, and
 * releases the statement before returning.
 */
package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * sourceQuery, db and tables all go straight to the parent. Only ligaDao is kept here, and it is
 * used to reach its database in convertRows.
 */
internal class RootContentsPagingSource(
  sourceQuery: RoomRawQuery,
  private val ligaDao: LigaDao_Impl,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<ContentEntity>(sourceQuery, db, *tables) {
  /**
   * performSuspending is called with isReadOnly true and inTransaction false. The page read
   * therefore takes a reader connection and opens no transaction.
   */
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ContentEntity> = performSuspending(ligaDao.__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
    // The bound values fill the placeholders in limitOffsetQuery.sql. They must be set before
    // step() runs the query.
    limitOffsetQuery.bindingFunction.invoke(_stmt)
    try {
      // Looking columns up by name means a SELECT with extra or reordered columns still maps
      // correctly. A missing column throws.
      val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
      val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "providerId")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
      val _columnIndexOfEncryptedPlayback: Int = getColumnIndexOrThrow(_stmt, "encryptedPlayback")
      val _columnIndexOfEpgId: Int = getColumnIndexOrThrow(_stmt, "epgId")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfParentKey: Int = getColumnIndexOrThrow(_stmt, "parentKey")
      val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
      val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
      val _columnIndexOfSeasonKey: Int = getColumnIndexOrThrow(_stmt, "seasonKey")
      val _columnIndexOfStalkerOrigin: Int = getColumnIndexOrThrow(_stmt, "stalkerOrigin")
      val _columnIndexOfAdult: Int = getColumnIndexOrThrow(_stmt, "adult")
      val _result: MutableList<ContentEntity> = mutableListOf()
      // If the window lies past the last row, the first step() returns false and the page is
      // empty.
      while (_stmt.step()) {
        val _item: ContentEntity
        val _tmpGeneration: String
        _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSourceId: String
        _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
        val _tmpProviderId: String
        _tmpProviderId = _stmt.getText(_columnIndexOfProviderId)
        val _tmpCategoryId: String
        _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpSearchName: String
        _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpOrdinal: Int
        // ordinal is stored as a Long and narrowed. A value above Int.MAX_VALUE wraps to a
        // negative Int.
        _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
        val _tmpEncryptedPlayback: String
        _tmpEncryptedPlayback = _stmt.getText(_columnIndexOfEncryptedPlayback)
        val _tmpEpgId: String
        _tmpEpgId = _stmt.getText(_columnIndexOfEpgId)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpParentKey: String
        _tmpParentKey = _stmt.getText(_columnIndexOfParentKey)
        val _tmpSeason: Int
        _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
        val _tmpEpisode: Int
        _tmpEpisode = _stmt.getLong(_columnIndexOfEpisode).toInt()
        val _tmpSeasonKey: String
        _tmpSeasonKey = _stmt.getText(_columnIndexOfSeasonKey)
        val _tmpStalkerOrigin: String
        _tmpStalkerOrigin = _stmt.getText(_columnIndexOfStalkerOrigin)
        val _tmpAdult: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfAdult).toInt()
        // The integer becomes a Boolean: 0 is false, and any other value is true.
        _tmpAdult = _tmp != 0
        _item =
            ContentEntity(_tmpGeneration, _tmpId, _tmpSourceId, _tmpProviderId, _tmpCategoryId,
                _tmpName, _tmpSearchName, _tmpKind, _tmpOrdinal, _tmpEncryptedPlayback, _tmpEpgId,
                _tmpDescription, _tmpParentKey, _tmpSeason, _tmpEpisode, _tmpSeasonKey,
                _tmpStalkerOrigin, _tmpAdult)
        // Entities are appended in step order, so the page keeps whatever ORDER BY the source
        // query sets.
        _result.add(_item)
      }
      _result
    } finally {
      // Closing here runs on both normal exit and exceptions, so the native statement is freed
      // either way.
      _stmt.close()
    }
  }
}
