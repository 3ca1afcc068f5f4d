/*
 * Pages ContentEntity search results. Room's LimitOffsetPagingSource wraps the source query with a
 * limit and offset, runs it for each page and invalidates pages when the listed tables change.
 * convertRows turns each page's statement into entities. Reads use the DAO's database on a
 * read-only connection outside a transaction, and the prepared statement is closed even when
 * mapping fails.
 */
package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending

/**
 * The tables vararg is forwarded to the base class, which watches those tables to invalidate
 * loaded pages. The DAO instance supplies the database used for reads.
 */
class SearchPagingSource(
	sourceQuery: RoomRawQuery,
	private val _dao: LigaDao_Impl,
	db: RoomDatabase,
	vararg tables: String
) : LimitOffsetPagingSource<ContentEntity>(sourceQuery, db, *tables) {
  /**
   * Binds the page query's arguments, steps through every result row and builds one ContentEntity
   * per row, in query order.
   */
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ContentEntity> = performSuspending(this@SearchPagingSource._dao.__db, true, false) { _connection ->
    val _sql = limitOffsetQuery.sql
    val _stmt = _connection.prepare(_sql)
    // Arguments must be bound before step() first runs the statement.
    limitOffsetQuery.getBindingFunction().invoke(_stmt)
    try {
      // Columns are looked up by name, so the query may order them freely. Each of these eighteen
      // names must be present, or the lookup throws before any row is read.
      val _columnIndexOfGeneration = getColumnIndexOrThrow(_stmt, "generation")
      val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSourceId = getColumnIndexOrThrow(_stmt, "sourceId")
      val _columnIndexOfProviderId = getColumnIndexOrThrow(_stmt, "providerId")
      val _columnIndexOfCategoryId = getColumnIndexOrThrow(_stmt, "categoryId")
      val _columnIndexOfName = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfSearchName = getColumnIndexOrThrow(_stmt, "searchName")
      val _columnIndexOfKind = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfOrdinal = getColumnIndexOrThrow(_stmt, "ordinal")
      val _columnIndexOfEncryptedPlayback = getColumnIndexOrThrow(_stmt, "encryptedPlayback")
      val _columnIndexOfEpgId = getColumnIndexOrThrow(_stmt, "epgId")
      val _columnIndexOfDescription = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfParentKey = getColumnIndexOrThrow(_stmt, "parentKey")
      val _columnIndexOfSeason = getColumnIndexOrThrow(_stmt, "season")
      val _columnIndexOfEpisode = getColumnIndexOrThrow(_stmt, "episode")
      val _columnIndexOfSeasonKey = getColumnIndexOrThrow(_stmt, "seasonKey")
      val _columnIndexOfStalkerOrigin = getColumnIndexOrThrow(_stmt, "stalkerOrigin")
      val _columnIndexOfAdult = getColumnIndexOrThrow(_stmt, "adult")
      val _result = mutableListOf<ContentEntity>()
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
        // Integer columns are read as Long and narrowed with toInt, which keeps only the low 32
        // bits of values outside the Int range.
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
        // Stored as an integer flag: 0 maps to false and any other value, such as 1 or 2, maps to
        // true.
        _tmpAdult = _tmp != 0
        // Arguments are passed by position, so their order must match ContentEntity's constructor.
        _item = ContentEntity(_tmpGeneration,_tmpId,_tmpSourceId,_tmpProviderId,_tmpCategoryId,_tmpName,_tmpSearchName,_tmpKind,_tmpOrdinal,_tmpEncryptedPlayback,_tmpEpgId,_tmpDescription,_tmpParentKey,_tmpSeason,_tmpEpisode,_tmpSeasonKey,_tmpStalkerOrigin,_tmpAdult)
        _result.add(_item)
      }
      _result
    } finally {
      // Closing in finally releases the statement whether mapping succeeds or a lookup or read
      // throws.
      _stmt.close()
    }
  }
}
