/*
 * Pages SeasonRow results through Room's limit-offset paging. Each row of a page is mapped into a
 * season number, a season key and a name.
 */
package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.performSuspending

class SeasonsPagingSource(
	sourceQuery: RoomRawQuery,
	private val _dao: LigaDao_Impl,
	db: RoomDatabase,
	vararg tables: String
) : LimitOffsetPagingSource<SeasonRow>(sourceQuery, db, *tables) {
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<SeasonRow> = performSuspending(this@SeasonsPagingSource._dao.__db, true, false) { _connection ->
    val _sql = limitOffsetQuery.sql
    val _stmt = _connection.prepare(_sql)
    limitOffsetQuery.getBindingFunction().invoke(_stmt)
    try {
      // Indices are fixed, so the query must select season, seasonKey and name as its first three
      // columns, in that order.
      val _columnIndexOfSeason = 0
      val _columnIndexOfSeasonKey = 1
      val _columnIndexOfName = 2
      val _result = mutableListOf<SeasonRow>()
      while (_stmt.step()) {
        val _item: SeasonRow
        val _tmpSeason: Int
        _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
        val _tmpSeasonKey: String
        _tmpSeasonKey = _stmt.getText(_columnIndexOfSeasonKey)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        // The constructor takes name before seasonKey, which differs from the column order read
        // above.
        _item = SeasonRow(_tmpSeason,_tmpName,_tmpSeasonKey)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }
}
