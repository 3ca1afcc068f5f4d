package pt.liga.iptv.persistence

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Each query prepares a statement on the connection Room hands out, binds arguments by 1-based
 * position, and closes the statement in finally on both success and failure.
 */
class LigaDao_Impl(__db: RoomDatabase) : LigaDao {
  private val __db: RoomDatabase

  override suspend fun portalModuleCategories(source: String, module: String):
      List<PortalCategoryEntity> {
    val _sql: String = "SELECT * FROM portal_categories WHERE sourceId=? AND module=?"
    // The flags run this as a read-only query outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, module)
        // Columns are looked up by name, so the mapping survives a reordering of the
        // portal_categories columns, and a missing one throws.
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfModule: Int = getColumnIndexOrThrow(_stmt, "module")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfNextPage: Int = getColumnIndexOrThrow(_stmt, "nextPage")
        val _columnIndexOfReceived: Int = getColumnIndexOrThrow(_stmt, "received")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfComplete: Int = getColumnIndexOrThrow(_stmt, "complete")
        val _columnIndexOfLastDigest: Int = getColumnIndexOrThrow(_stmt, "lastDigest")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfFallbackGeneration: Int = getColumnIndexOrThrow(_stmt,
            "fallbackGeneration")
        val _columnIndexOfFallbackCount: Int = getColumnIndexOrThrow(_stmt, "fallbackCount")
        val _columnIndexOfFallbackComplete: Int = getColumnIndexOrThrow(_stmt,
            "fallbackComplete")
        val _result: MutableList<PortalCategoryEntity> = mutableListOf()
        // With no matching category rows the result is an empty list.
        while (_stmt.step()) {
          val _item: PortalCategoryEntity
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpModule: String
          _tmpModule = _stmt.getText(_columnIndexOfModule)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpRemoteId: String
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpNextPage: Int
          _tmpNextPage = _stmt.getLong(_columnIndexOfNextPage).toInt()
          val _tmpReceived: Int
          _tmpReceived = _stmt.getLong(_columnIndexOfReceived).toInt()
          val _tmpTotal: Int
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          val _tmpComplete: Boolean
          val _tmp: Int
          // complete and fallbackComplete are stored as integers; any non-zero value reads as
          // true.
          _tmp = _stmt.getLong(_columnIndexOfComplete).toInt()
          _tmpComplete = _tmp != 0
          val _tmpLastDigest: String
          _tmpLastDigest = _stmt.getText(_columnIndexOfLastDigest)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpFallbackGeneration: String
          _tmpFallbackGeneration = _stmt.getText(_columnIndexOfFallbackGeneration)
          val _tmpFallbackCount: Int
          _tmpFallbackCount = _stmt.getLong(_columnIndexOfFallbackCount).toInt()
          val _tmpFallbackComplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFallbackComplete).toInt()
          _tmpFallbackComplete = _tmp_1 != 0
          _item =
              PortalCategoryEntity(_tmpSourceId,_tmpModule,_tmpCategoryId,_tmpRemoteId,_tmpGeneration,_tmpNextPage,_tmpReceived,_tmpTotal,_tmpComplete,_tmpLastDigest,_tmpError,_tmpRevision,_tmpFallbackGeneration,_tmpFallbackCount,_tmpFallbackComplete)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun completedPortalCategoryIds(source: String, module: String): List<String> {
    // Only rows with complete exactly 1 are listed. A row holding another non-zero value reads as
    // complete in portalModuleCategories but is left out here.
    val _sql: String =
        "SELECT categoryId FROM portal_categories WHERE sourceId=? AND module=? AND complete=1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, module)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so it is read at index 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun portalProgress(source: String, module: String): PortalProgressRow {
    // The aggregate has no GROUP BY, so SQLite returns exactly one row even when no categories
    // match, and the error branch below only guards a row-less result. With no categories every
    // column is 0: COALESCE covers the null sums, and the null comparison falls through to the
    // ELSE.
    val _sql: String =
        "SELECT COUNT(*) AS categories, COALESCE(SUM(CASE WHEN complete=1 THEN 1 ELSE 0 END),0) AS completed, COALESCE(SUM(received),0) AS received, CASE WHEN SUM(CASE WHEN total<0 THEN 1 ELSE 0 END)>0 THEN -1 ELSE COALESCE(SUM(total),0) END AS expected FROM portal_categories WHERE sourceId=? AND module=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, module)
        // Columns are read by position, so they must stay in SELECT order: categories, completed,
        // received, expected.
        val _columnIndexOfCategories: Int = 0
        val _columnIndexOfCompleted: Int = 1
        val _columnIndexOfReceived: Int = 2
        val _columnIndexOfExpected: Int = 3
        val _result: PortalProgressRow
        if (_stmt.step()) {
          val _tmpCategories: Int
          _tmpCategories = _stmt.getLong(_columnIndexOfCategories).toInt()
          val _tmpCompleted: Int
          _tmpCompleted = _stmt.getLong(_columnIndexOfCompleted).toInt()
          val _tmpReceived: Int
          _tmpReceived = _stmt.getLong(_columnIndexOfReceived).toInt()
          val _tmpExpected: Int
          _tmpExpected = _stmt.getLong(_columnIndexOfExpected).toInt()
          _result =
              PortalProgressRow(_tmpCategories,_tmpCompleted,_tmpReceived,_tmpExpected)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <pt.liga.iptv.persistence.PortalProgressRow>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun diagnosticClearedAt(source: String): Flow<Long?> {
    val _sql: String = "SELECT clearedAt FROM diagnostic_clears WHERE sourceId=?"
    // The flow re-runs the query whenever diagnostic_clears changes, so collectors see each new
    // clearedAt.
    return createFlow(__db, false, arrayOf("diagnostic_clears")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun legacyPortalItem(
    source: String,
    provider: String,
    kind: String,
  ): ContentEntity? {
    // This returns a row only when exactly one distinct content id matches source, provider and
    // kind across all visible generations. If two or more ids match, the count check fails and the
    // result is null even though rows exist.
    val _sql: String =
        "SELECT * FROM contents WHERE sourceId=? AND providerId=? AND kind=? AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%') AND (SELECT count(DISTINCT d.id) FROM contents d WHERE d.sourceId=? AND d.providerId=? AND d.kind=? AND d.generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%'))=1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The twelve placeholders are bound in the order they appear in the text. Positions 1 to 3
        // are source, provider and kind for the outer rows, and 4 to 6 are source for the outer
        // generation list. Positions 7 to 9 are source, provider and kind for the counted rows,
        // and 10 to 12 are source for the inner generation list. Any edit to the SQL must renumber
        // these.
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, provider)
        _argIndex = 3
        _stmt.bindText(_argIndex, kind)
        _argIndex = 4
        _stmt.bindText(_argIndex, source)
        _argIndex = 5
        _stmt.bindText(_argIndex, source)
        _argIndex = 6
        _stmt.bindText(_argIndex, source)
        _argIndex = 7
        _stmt.bindText(_argIndex, source)
        _argIndex = 8
        _stmt.bindText(_argIndex, provider)
        _argIndex = 9
        _stmt.bindText(_argIndex, kind)
        _argIndex = 10
        _stmt.bindText(_argIndex, source)
        _argIndex = 11
        _stmt.bindText(_argIndex, source)
        _argIndex = 12
        _stmt.bindText(_argIndex, source)
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "providerId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfEncryptedPlayback: Int = getColumnIndexOrThrow(_stmt,
            "encryptedPlayback")
        val _columnIndexOfEpgId: Int = getColumnIndexOrThrow(_stmt, "epgId")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfParentKey: Int = getColumnIndexOrThrow(_stmt, "parentKey")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfSeasonKey: Int = getColumnIndexOrThrow(_stmt, "seasonKey")
        val _columnIndexOfStalkerOrigin: Int = getColumnIndexOrThrow(_stmt, "stalkerOrigin")
        val _columnIndexOfAdult: Int = getColumnIndexOrThrow(_stmt, "adult")
        val _result: ContentEntity?
        if (_stmt.step()) {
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
          _tmpAdult = _tmp != 0
          _result =
              ContentEntity(_tmpGeneration,_tmpId,_tmpSourceId,_tmpProviderId,_tmpCategoryId,_tmpName,_tmpSearchName,_tmpKind,_tmpOrdinal,_tmpEncryptedPlayback,_tmpEpgId,_tmpDescription,_tmpParentKey,_tmpSeason,_tmpEpisode,_tmpSeasonKey,_tmpStalkerOrigin,_tmpAdult)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override
      fun categoryContents(generation: String, category: String, hideAdult: Boolean): PagingSource<Int,
      ContentEntity> {
    // INDEXED BY makes SQLite fail at prepare time if index_contents_generation_categoryId_ordinal
    // is dropped, renamed or unusable for this WHERE clause, instead of choosing another plan.
    val _sql: String =
        "SELECT * FROM contents INDEXED BY index_contents_generation_categoryId_ordinal WHERE generation=? AND categoryId=? AND parentKey='' AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY ordinal"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, category)
        _argIndex = 3
        // The flag is bound as 1 or 0 to match the "?=0" test in the SQL.
        val _tmp: Long = if (hideAdult) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp)
    }
    // Each page runs the limited query and maps its rows to ContentEntity
    return object : LimitOffsetPagingSource<ContentEntity>(_rawQuery, __db, "contents", "categories",
        "feeds") {
      override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<ContentEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          // Columns are resolved by name because SELECT * follows the table's column order. A
          // missing column throws here rather than reading the wrong field.
          val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
          val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "providerId")
          val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
          val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
          val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
          val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
          val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
          val _columnIndexOfEncryptedPlayback: Int = getColumnIndexOrThrow(_stmt,
              "encryptedPlayback")
          val _columnIndexOfEpgId: Int = getColumnIndexOrThrow(_stmt, "epgId")
          val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
          val _columnIndexOfParentKey: Int = getColumnIndexOrThrow(_stmt, "parentKey")
          val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
          val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
          val _columnIndexOfSeasonKey: Int = getColumnIndexOrThrow(_stmt, "seasonKey")
          val _columnIndexOfStalkerOrigin: Int = getColumnIndexOrThrow(_stmt, "stalkerOrigin")
          val _columnIndexOfAdult: Int = getColumnIndexOrThrow(_stmt, "adult")
          // A page past the end yields an empty list.
          val _result: MutableList<ContentEntity> = mutableListOf()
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
            // Any non-zero adult value maps to true.
            _tmpAdult = _tmp != 0
            _item =
                ContentEntity(_tmpGeneration,_tmpId,_tmpSourceId,_tmpProviderId,_tmpCategoryId,_tmpName,_tmpSearchName,_tmpKind,_tmpOrdinal,_tmpEncryptedPlayback,_tmpEpgId,_tmpDescription,_tmpParentKey,_tmpSeason,_tmpEpisode,_tmpSeasonKey,_tmpStalkerOrigin,_tmpAdult)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }

  override
      fun rootContents(generation: String, hideAdult: Boolean): PagingSource<Int, ContentEntity> {
    // This applies the same adult filter as categoryContents, but over every top-level row of the
    // generation, and no index is forced.
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey='' AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY ordinal"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        // The flag is bound as 1 or 0 to match the "?=0" test in the SQL.
        val _tmp: Long = if (hideAdult) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp)
    }
    // Each page runs the limited query and maps its rows to ContentEntity
    return object : LimitOffsetPagingSource<ContentEntity>(_rawQuery, __db, "contents", "categories",
        "feeds") {
      override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<ContentEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          // Columns are resolved by name, so a change in table column order does not shift fields,
          // and a missing column throws.
          val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
          val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "providerId")
          val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
          val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
          val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
          val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
          val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
          val _columnIndexOfEncryptedPlayback: Int = getColumnIndexOrThrow(_stmt,
              "encryptedPlayback")
          val _columnIndexOfEpgId: Int = getColumnIndexOrThrow(_stmt, "epgId")
          val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
          val _columnIndexOfParentKey: Int = getColumnIndexOrThrow(_stmt, "parentKey")
          val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
          val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
          val _columnIndexOfSeasonKey: Int = getColumnIndexOrThrow(_stmt, "seasonKey")
          val _columnIndexOfStalkerOrigin: Int = getColumnIndexOrThrow(_stmt, "stalkerOrigin")
          val _columnIndexOfAdult: Int = getColumnIndexOrThrow(_stmt, "adult")
          val _result: MutableList<ContentEntity> = mutableListOf()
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
            _tmpAdult = _tmp != 0
            _item =
                ContentEntity(_tmpGeneration,_tmpId,_tmpSourceId,_tmpProviderId,_tmpCategoryId,_tmpName,_tmpSearchName,_tmpKind,_tmpOrdinal,_tmpEncryptedPlayback,_tmpEpgId,_tmpDescription,_tmpParentKey,_tmpSeason,_tmpEpisode,_tmpSeasonKey,_tmpStalkerOrigin,_tmpAdult)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }

  init {
    this.__db = __db
  }
}
