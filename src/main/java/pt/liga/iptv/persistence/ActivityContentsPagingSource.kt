/*
 * Loads one page of the contents query as ContentEntity objects for Room's limit/offset paging.
 * The base class builds the paged SQL and calls convertRows for each page. convertRows prepares
 * that SQL, binds its arguments, and looks up every column by name once. It then steps the cursor
 * and builds one entity per row, in the order the query returns them. The tables passed to the
 * constructor are the ones the base class watches, so a change to any of them invalidates this
 * source and paging must create a new one to see the new data.
 */
package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending

/**
 * The dao is kept only to reach its database for reads. The rawQuery, database and tables go to
 * the base class, which counts rows, pages the query and tracks changes to those tables.
 */
internal class ActivityContentsPagingSource(
  rawQuery: RoomRawQuery,
  private val dao: LigaDao_Impl,
  database: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<ContentEntity>(rawQuery, database, *tables) {
  /**
   * Runs on a read-only connection outside a transaction. A page with no rows returns an empty
   * list.
   */
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
      List<ContentEntity> = performSuspending(dao.__db, true, false) { _connection ->
    val _stmt = _connection.prepare(limitOffsetQuery.sql)
    // The binding function fills the query's placeholders, and this has to happen before the first
    // step.
    limitOffsetQuery.getBindingFunction().invoke(_stmt)
    try {
      // Columns are found by name, so their order in the SELECT does not matter, but a missing
      // column throws before any row is read.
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
      val _result: MutableList<ContentEntity> = mutableListOf()
      while (_stmt.step()) {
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
        // The stored 64-bit value is narrowed to Int, so anything beyond the Int range wraps; for
        // example, 2147483648 becomes -2147483648.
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
        // Any non-zero stored value reads as true (for example, 2 gives true); only 0 gives false.
        _tmpAdult = _stmt.getLong(_columnIndexOfAdult).toInt() != 0
        val _item =
            ContentEntity(_tmpGeneration,_tmpId,_tmpSourceId,_tmpProviderId,_tmpCategoryId,_tmpName,_tmpSearchName,_tmpKind,_tmpOrdinal,_tmpEncryptedPlayback,_tmpEpgId,_tmpDescription,_tmpParentKey,_tmpSeason,_tmpEpisode,_tmpSeasonKey,_tmpStalkerOrigin,_tmpAdult)
        _result.add(_item)
      }
      _result
    } finally {
      // Closed in finally so the statement is released even if a column lookup or row read throws.
      _stmt.close()
    }
  }
}
