/*
 * Loads one page of the categories query as CategoryEntity objects for Room's limit/offset paging.
 * The base class supplies the paged SQL. convertRows binds it, resolves the five columns by name
 * once, builds one entity per row in cursor order, and closes the statement when done, whether it
 * succeeds or throws.
 */
package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending

internal class CategoriesPagingSource(
  rawQuery: RoomRawQuery,
  private val dao: LigaDao_Impl,
  database: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<CategoryEntity>(rawQuery, database, *tables) {
  /**
   * Reads on a read-only connection outside a transaction. No matching rows gives an empty list,
   * and a missing column throws before any row is read.
   */
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
      List<CategoryEntity> = performSuspending(dao.__db, true, false) { _connection ->
    val _stmt = _connection.prepare(limitOffsetQuery.sql)
    limitOffsetQuery.getBindingFunction().invoke(_stmt)
    try {
      val _columnIndexOfGeneration = getColumnIndexOrThrow(_stmt, "generation")
      val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfOrdinal = getColumnIndexOrThrow(_stmt, "ordinal")
      val _columnIndexOfAdult = getColumnIndexOrThrow(_stmt, "adult")
      val _result: MutableList<CategoryEntity> = mutableListOf()
      while (_stmt.step()) {
        val _tmpGeneration: String
        _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpOrdinal: Int
        // Narrowed from 64 bits to Int, so out-of-range values wrap.
        _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
        val _tmpAdult: Boolean
        // Any non-zero value means true.
        _tmpAdult = _stmt.getLong(_columnIndexOfAdult).toInt() != 0
        val _item = CategoryEntity(_tmpGeneration,_tmpId,_tmpName,_tmpOrdinal,_tmpAdult)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }
}
