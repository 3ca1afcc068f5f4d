package pt.liga.iptv.persistence

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class LigaDao_Impl(
  __db: RoomDatabase,
) : LigaDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun feed(source: String, module: String): FeedEntity? {
    val _sql: String = "SELECT * FROM feeds WHERE sourceId=? AND module=?"
    // Runs read-only and outside a transaction. Returns null when no feed matches the source and
    // module pair.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)

        _argIndex = 2
        _stmt.bindText(_argIndex, module)

        // Column positions are looked up by name, so SELECT * keeps working if the table's column
        // order changes. A missing column throws.
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfModule: Int = getColumnIndexOrThrow(_stmt, "module")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")

        val _result: FeedEntity?
        if (_stmt.step()) {
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpModule: String
          _tmpModule = _stmt.getText(_columnIndexOfModule)
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpItemCount: Int
          // toInt keeps only the low 32 bits of the stored Long, so a count above Int.MAX_VALUE
          // wraps.
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          _result = FeedEntity(_tmpSourceId,_tmpModule,_tmpGeneration,_tmpUpdatedAt,_tmpItemCount,_tmpError)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override fun feedFlow(source: String, module: String): Flow<FeedEntity?> {
    val _sql: String = "SELECT * FROM feeds WHERE sourceId=? AND module=?"
    // The flow re-runs this query whenever the feeds table changes, and it emits null while no row
    // matches.
    return createFlow(__db, false, arrayOf("feeds")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)

        _argIndex = 2
        _stmt.bindText(_argIndex, module)

        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfModule: Int = getColumnIndexOrThrow(_stmt, "module")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")

        val _result: FeedEntity?
        if (_stmt.step()) {
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpModule: String
          _tmpModule = _stmt.getText(_columnIndexOfModule)
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          _result = FeedEntity(_tmpSourceId,_tmpModule,_tmpGeneration,_tmpUpdatedAt,_tmpItemCount,_tmpError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun moduleFeeds(source: String): List<FeedEntity> {
    // Only the four listed modules are returned, so STAGING: and other prefixed modules are left
    // out. The list is empty when none match.
    val _sql: String = "SELECT * FROM feeds WHERE sourceId=? AND module IN ('LIVE','MOVIES','SERIES','EPG')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)

        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfModule: Int = getColumnIndexOrThrow(_stmt, "module")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")

        val _result: MutableList<FeedEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FeedEntity
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpModule: String
          _tmpModule = _stmt.getText(_columnIndexOfModule)
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          _item = FeedEntity(_tmpSourceId,_tmpModule,_tmpGeneration,_tmpUpdatedAt,_tmpItemCount,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun borrowedEpgFeeds(source: String): List<FeedEntity> {
    // Returns EPG feeds of other sources that have a non-empty generation, ordered by their
    // source's ordinal. The inner join drops feeds whose sourceId has no row in sources.
    val _sql: String = "SELECT f.* FROM feeds f JOIN sources s ON s.id=f.sourceId WHERE f.module='EPG' AND f.generation!='' AND f.sourceId!=? ORDER BY s.ordinal"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)

        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfModule: Int = getColumnIndexOrThrow(_stmt, "module")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")

        val _result: MutableList<FeedEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FeedEntity
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpModule: String
          _tmpModule = _stmt.getText(_columnIndexOfModule)
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          _item = FeedEntity(_tmpSourceId,_tmpModule,_tmpGeneration,_tmpUpdatedAt,_tmpItemCount,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingIntegral(source: String): Boolean {
    // True when the source has any feed whose module starts with STAGING:, or when it is a STALKER
    // source that has none of the LIVE, MOVIES or SERIES feeds yet. The same source fills all
    // three placeholders.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM feeds WHERE sourceId=? AND module LIKE 'STAGING:%') OR (EXISTS(SELECT 1 FROM sources WHERE id=? AND protocol='STALKER') AND NOT EXISTS(SELECT 1 FROM feeds WHERE sourceId=? AND module IN ('LIVE','MOVIES','SERIES')))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        _argIndex = 3
        _stmt.bindText(_argIndex, source)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // The expression yields 0 or 1, so any nonzero value means true.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun epgGenerationUsedByAnotherSource(generation: String, source: String): Boolean {
    // Feeds of the given source never count, so a generation used only by that source gives false.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM feeds WHERE module='EPG' AND generation=? AND sourceId!=?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun categories(
    generation: String,
    hideAdult: Boolean,
  ): PagingSource<Int, CategoryEntity> {
    // With hideAdult false, every category of the generation is returned. Otherwise a category
    // must be non-adult and either have no top-level contents (empty parentKey) or at least one
    // non-adult top-level item. A category whose top-level items are all adult is therefore
    // hidden.
    val _sql: String =
        "SELECT * FROM categories WHERE generation=? AND (?=0 OR (adult=0 AND (NOT EXISTS (SELECT 1 FROM contents c WHERE c.generation=? AND c.categoryId=categories.id AND c.parentKey='') OR EXISTS (SELECT 1 FROM contents c WHERE c.generation=? AND c.categoryId=categories.id AND c.parentKey='' AND c.adult=0)))) ORDER BY ordinal"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql, onBindStatement = { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, generation)
      _argIndex = 2
      val _tmp: Int = if (hideAdult) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, generation)
      _argIndex = 4
      _stmt.bindText(_argIndex, generation)
    }
    )
    // Invalidates on changes to both categories and contents, since the adult check reads both.
    return CategoriesPagingSource(_rawQuery, this, __db, "categories", "contents")
  }

  public override fun contents(
    generation: String,
    category: String,
    query: String,
    hideAdult: Boolean,
  ): PagingSource<Int, ContentEntity> {
    // An empty category or an empty query switches that filter off. In the LIKE, a backslash in
    // query makes the next % or _ literal; unescaped, they act as wildcards. With hideAdult, an
    // item is also hidden when its category is adult in its own generation or in any LIVE, MOVIES
    // or SERIES generation of its source. It is likewise hidden when its parent in the same
    // source, or that parent's category, is adult. The LEFT JOIN keeps a parent that has no
    // category row, so the parent's own adult flag still counts.
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey='' AND (?='' OR categoryId=?) AND (?='' OR searchName LIKE '%' || ? || '%' ESCAPE '\\') AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY ordinal"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql, onBindStatement = { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, generation)
      _argIndex = 2
      _stmt.bindText(_argIndex, category)
      _argIndex = 3
      _stmt.bindText(_argIndex, category)
      _argIndex = 4
      _stmt.bindText(_argIndex, query)
      _argIndex = 5
      _stmt.bindText(_argIndex, query)
      _argIndex = 6
      val _tmp: Int = if (hideAdult) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
    }
    )
    return ContentsPagingSource(_rawQuery, this, __db, "contents", "categories", "feeds")
  }

  public override fun search(
    source: String,
    query: String,
    hideAdult: Boolean,
  ): PagingSource<Int, ContentEntity> {
    // Keeps only non-season rows of the source whose generation is either a feed generation (not
    // STAGING: or INPUT:) or a portal category generation or fallback generation (not IMPORT:). A
    // row is dropped when the same id also exists under a different portal generation, or when its
    // category has a complete portal entry with a different non-empty generation. Results sort by
    // the kind text, then ordinal.
    val _sql: String =
        "SELECT * FROM contents WHERE sourceId=? AND kind!='SEASON' AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%') AND NOT EXISTS (SELECT 1 FROM contents n WHERE n.sourceId=? AND n.id=contents.id AND n.generation!=contents.generation AND n.generation IN (SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%')) AND NOT EXISTS (SELECT 1 FROM portal_categories p WHERE p.sourceId=? AND p.module NOT LIKE 'IMPORT:%' AND p.categoryId=contents.categoryId AND p.complete=1 AND p.generation!=contents.generation AND p.generation!='') AND (?='' OR searchName LIKE '%' || ? || '%' ESCAPE '\\') AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY kind, ordinal"
    // Placeholders 1 to 8 all take source, 9 and 10 take query, and 11 takes the adult flag. Any
    // change to the number or order of placeholders in the SQL needs these bindings moved to
    // match.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql, onBindStatement = { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, source)
      _argIndex = 2
      _stmt.bindText(_argIndex, source)
      _argIndex = 3
      _stmt.bindText(_argIndex, source)
      _argIndex = 4
      _stmt.bindText(_argIndex, source)
      _argIndex = 5
      _stmt.bindText(_argIndex, source)
      _argIndex = 6
      _stmt.bindText(_argIndex, source)
      _argIndex = 7
      _stmt.bindText(_argIndex, source)
      _argIndex = 8
      _stmt.bindText(_argIndex, source)
      _argIndex = 9
      _stmt.bindText(_argIndex, query)
      _argIndex = 10
      _stmt.bindText(_argIndex, query)
      _argIndex = 11
      val _tmp: Int = if (hideAdult) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
    }
    )
    // The paging source is invalidated when any of these four tables changes, which covers every
    // table the query reads.
    return SearchPagingSource(_rawQuery, this, __db, "contents", "feeds", "portal_categories",
        "categories")
  }

}
