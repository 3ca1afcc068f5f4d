/*
 * Pages ContentEntity rows out of Room. The parent LimitOffsetPagingSource cuts the source query
 * into windows with LIMIT and OFFSET, and convertRows maps each window into entities. Each call
 * borrows a read-only connection from the database that ligaDao holds, binds the query's
 * arguments, and resolves the eighteen column indices by name. It then steps through the cursor,
 * building one ContentEntity per row in result order, and closes the statement before the list is
 * handed back.
 */
package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * The tables given here go to the parent, which watches them and invalidates this source when any
 * of them changes.
 */
internal class CategoryContentsPagingSource(
  sourceQuery: RoomRawQuery,
  private val ligaDao: LigaDao_Impl,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<ContentEntity>(sourceQuery, db, *tables) {
  /**
   * The flags mean isReadOnly is true and inTransaction is false, so each page is read on a reader
   * connection without opening a transaction.
   */
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ContentEntity> = performSuspending(ligaDao.__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
    // Binding has to come after prepare and before the first step. A placeholder left unbound
    // reads as NULL in SQLite.
    limitOffsetQuery.bindingFunction.invoke(_stmt)
    try {
      // Indices are looked up once, before the loop, so the column order in the SELECT does not
      // matter. A missing column throws here, before any row is read.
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
      // step() returns false once the rows run out, so an empty page gives an empty list, not an
      // error.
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
        // Integer columns come back as Long and are narrowed with toInt(), which keeps only the
        // low 32 bits. A stored 4294967297 would become 1.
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
        // adult is held as an integer: 0 maps to false, and any other value, such as 1 or 2, maps
        // to true.
        _tmpAdult = _tmp != 0
        _item =
            ContentEntity(_tmpGeneration, _tmpId, _tmpSourceId, _tmpProviderId, _tmpCategoryId,
                _tmpName, _tmpSearchName, _tmpKind, _tmpOrdinal, _tmpEncryptedPlayback, _tmpEpgId,
                _tmpDescription, _tmpParentKey, _tmpSeason, _tmpEpisode, _tmpSeasonKey,
                _tmpStalkerOrigin, _tmpAdult)
        _result.add(_item)
      }
      _result
    } finally {
      // This runs whether the loop finishes or throws, so the statement is released before
      // performSuspending gives up the connection.
      _stmt.close()
    }
  }
}
