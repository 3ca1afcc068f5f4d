package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

// Room-generated query methods that count rows, page through feeds, contents and
// categories, and read category names.
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LigaDao_Impl(
  __db: RoomDatabase,
) : LigaDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun count(generation: String): Int {
    val _sql: String = "SELECT count(*) FROM contents WHERE generation=?"
    // Runs on a read-only connection and outside a transaction. count(*) always yields one row, so
    // the 0 branch covers only a step that returns no row. A count above Int.MAX_VALUE would wrap
    // in toInt().
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when binding or stepping
        // throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun episodeCount(generation: String): Int {
    val _sql: String = "SELECT count(*) FROM contents WHERE generation=? AND kind='EPISODE'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun seasonCount(generation: String): Int {
    val _sql: String = "SELECT count(*) FROM contents WHERE generation=? AND kind='SEASON'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows of one kind whose generation belongs to any feed of this source with a module
   * starting with "EPISODES:". The IN subquery matches each generation once, however many feeds
   * share it.
   */
  public override suspend fun activeMetadataCount(source: String, kind: String): Int {
    val _sql: String = "SELECT count(*) FROM contents WHERE kind=? AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module LIKE 'EPISODES:%')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Placeholders are bound in SQL order: kind fills the first ?, then source fills the
        // second. This is the reverse of the parameter order.
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging over one source's feeds, at most 60 per page. To fetch the next page, pass the
   * last module of the previous page as after. A page with fewer than 60 rows is the last one.
   */
  public override suspend fun feedPage(
    source: String,
    prefix: String,
    after: String,
  ): List<FeedEntity> {
    // prefix is concatenated with '%' inside SQL, so any % or _ in prefix still acts as a
    // wildcard. SQLite LIKE ignores ASCII case by default. module>? compares exactly, so paging
    // assumes module values are unique within a source.
    val _sql: String = "SELECT * FROM feeds WHERE sourceId=? AND module LIKE ? || '%' AND module>? ORDER BY module LIMIT 60"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 3
        _stmt.bindText(_argIndex, after)
        // Column positions are looked up once per query, not per row. A name missing from the
        // SELECT * result throws before any row is read.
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
          // itemCount is stored as a 64-bit integer and narrowed here, so values beyond Int range
          // wrap.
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

  public override suspend fun programmeCount(generation: String): Int {
    val _sql: String = "SELECT count(*) FROM programmes WHERE generation=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds limit before offset to match "LIMIT ? OFFSET ?". In SQLite, a negative limit means no
   * upper bound. For example, limit=100 and offset=200 skips 200 matching rows and returns at most
   * the next 100.
   */
  public override suspend fun playbackPage(
    generation: String,
    kind: String,
    limit: Int,
    offset: Int,
  ): List<PlaybackVerificationRow> {
    val _sql: String = "SELECT id,encryptedPlayback FROM contents WHERE generation=? AND kind=? LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, offset.toLong())
        // The projection names exactly id and encryptedPlayback, so their positions are fixed at 0
        // and 1. Reordering the SELECT list requires changing these.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfEncryptedPlayback: Int = 1
        val _result: MutableList<PlaybackVerificationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaybackVerificationRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEncryptedPlayback: String
          _tmpEncryptedPlayback = _stmt.getText(_columnIndexOfEncryptedPlayback)
          _item = PlaybackVerificationRow(_tmpId,_tmpEncryptedPlayback)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every category of one generation in ascending ordinal. The result is empty when the
   * generation has none.
   */
  public override suspend fun categorySnapshot(generation: String): List<CategoryEntity> {
    val _sql: String = "SELECT * FROM categories WHERE generation=? ORDER BY ordinal"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfAdult: Int = getColumnIndexOrThrow(_stmt, "adult")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CategoryEntity
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpAdult: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAdult).toInt()
          // adult is stored as an integer; any non-zero value reads as true, not only 1.
          _tmpAdult = _tmp != 0
          _item = CategoryEntity(_tmpGeneration,_tmpId,_tmpName,_tmpOrdinal,_tmpAdult)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit rows of one kind in the same category and generation, in ordinal order.
   * Only rows with an empty parentKey qualify, and the row whose id equals exclude is left out.
   */
  public override suspend fun relatedInCategory(
    generation: String,
    category: String,
    kind: String,
    exclude: String,
    limit: Int,
  ): List<ContentEntity> {
    val _sql: String = "SELECT * FROM contents WHERE generation=? AND categoryId=? AND kind=? AND parentKey='' AND id!=? ORDER BY ordinal LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, category)
        _argIndex = 3
        _stmt.bindText(_argIndex, kind)
        _argIndex = 4
        _stmt.bindText(_argIndex, exclude)
        _argIndex = 5
        // limit is the fifth placeholder, after the four text filters. A negative value removes
        // the cap in SQLite.
        _stmt.bindLong(_argIndex, limit.toLong())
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
          // Any non-zero stored value maps to adult=true.
          _tmpAdult = _tmp != 0
          _item = ContentEntity(_tmpGeneration,_tmpId,_tmpSourceId,_tmpProviderId,_tmpCategoryId,_tmpName,_tmpSearchName,_tmpKind,_tmpOrdinal,_tmpEncryptedPlayback,_tmpEpgId,_tmpDescription,_tmpParentKey,_tmpSeason,_tmpEpisode,_tmpSeasonKey,_tmpStalkerOrigin,_tmpAdult)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null both when no category matches and when the matching name is NULL. Callers cannot
   * tell these cases apart from the result.
   */
  public override suspend fun categoryName(generation: String, category: String): String? {
    val _sql: String = "SELECT name FROM categories WHERE generation=? AND id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, category)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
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

  /**
   * Offset paging over one generation in ordinal order. The parameters arrive as offset then limit
   * but are bound as limit then offset to follow the SQL. For example, offset=120 and limit=60
   * returns at most the 121st to 180th rows.
   */
  public override suspend fun page(
    generation: String,
    offset: Int,
    limit: Int,
  ): List<ContentEntity> {
    val _sql: String = "SELECT * FROM contents WHERE generation=? ORDER BY ordinal LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        // Binding order here must follow the placeholders, not the function signature. Swapping
        // these two would silently turn the offset into the page size.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, offset.toLong())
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
          _item = ContentEntity(_tmpGeneration,_tmpId,_tmpSourceId,_tmpProviderId,_tmpCategoryId,_tmpName,_tmpSearchName,_tmpKind,_tmpOrdinal,_tmpEncryptedPlayback,_tmpEpgId,_tmpDescription,_tmpParentKey,_tmpSeason,_tmpEpisode,_tmpSeasonKey,_tmpStalkerOrigin,_tmpAdult)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
