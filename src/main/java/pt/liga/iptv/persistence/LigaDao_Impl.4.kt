package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Each method prepares one statement, binds the arguments by 1-based position and maps rows from
 * the result by column.
 */
public class LigaDao_Impl(
  private val __db: RoomDatabase,
) : LigaDao {
  public override suspend fun activeSeasonGroups(source: String): Int {
    val _sql: String =
        "SELECT count(*) FROM (SELECT generation,parentKey,season,seasonKey FROM contents WHERE generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module LIKE 'EPISODES:%') AND kind IN ('SEASON','EPISODE') GROUP BY generation,parentKey,season,seasonKey)"
    // Read-only and outside a transaction. The same flags are used by every query here, so the
    // counts in separate calls may reflect different database states.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Long
          // count(*) always yields one row, so the else branch is only a fallback. A count above
          // Int.MAX_VALUE would wrap when narrowed to Int.
          _tmp = _stmt.getLong(0)
          _result = _tmp.toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or step throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun requestedAttemptSources(): List<String> {
    // There is no DISTINCT, so a source with several STAGING:REQUEST rows appears once per row.
    // The result is an empty list when there are none.
    val _sql: String = "SELECT sourceId FROM feeds WHERE module='STAGING:REQUEST'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun duplicateProviders(generation: String): Int {
    val _sql: String =
        "SELECT count(*) FROM (SELECT categoryId,providerId FROM contents WHERE generation=? AND parentKey='' GROUP BY categoryId,providerId HAVING count(*)>1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp.toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun overlapsPreviousPortalPage(staging: String, target: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM contents AS page JOIN contents AS existing INDEXED BY index_contents_sourceId_providerId_kind ON existing.sourceId=page.sourceId AND existing.providerId=page.providerId AND existing.generation=? AND existing.categoryId=page.categoryId AND existing.parentKey='' WHERE page.generation=? AND page.parentKey='' LIMIT 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, target)
        _argIndex = 2
        _stmt.bindText(_argIndex, staging)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          // EXISTS yields 0 or 1, and LIMIT 1 stops the inner join at the first overlapping
          // top-level row.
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

  public override suspend fun m3uValidator(source: String): M3uValidatorEntity? {
    // Only the first matching row is read, and null is returned when the source has no validator.
    val _sql: String = "SELECT * FROM m3u_validators WHERE sourceId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        // Column positions are looked up by name because SELECT * order follows the table. Each
        // call throws if the column is absent.
        val _columnIndexOfSourceId: Int =
            getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfEncryptedMetadata: Int =
            getColumnIndexOrThrow(_stmt, "encryptedMetadata")
        val _result: M3uValidatorEntity?
        if (_stmt.step()) {
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpEncryptedMetadata: String
          _tmpEncryptedMetadata = _stmt.getText(_columnIndexOfEncryptedMetadata)
          _result = M3uValidatorEntity(_tmpSourceId,_tmpRevision,_tmpEncryptedMetadata)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun legacyLiveIds(source: String): List<LegacyLiveId> {
    // The list is capped at 4097 rows, so a result of exactly 4097 cannot be told apart from a
    // larger match.
    val _sql: String =
        "SELECT providerId,MIN(id) AS id FROM contents WHERE sourceId=? AND kind='LIVE' AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%') GROUP BY providerId HAVING COUNT(DISTINCT id)=1 LIMIT 4097"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        _argIndex = 3
        _stmt.bindText(_argIndex, source)
        _argIndex = 4
        _stmt.bindText(_argIndex, source)
        val _columnIndexOfProviderId: Int = 0
        val _columnIndexOfId: Int = 1
        val _result: MutableList<LegacyLiveId> = mutableListOf()
        while (_stmt.step()) {
          val _item: LegacyLiveId
          val _tmpProviderId: String
          _tmpProviderId = _stmt.getText(_columnIndexOfProviderId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          _item = LegacyLiveId(_tmpProviderId,_tmpId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun legacyTitleIds(source: String): List<LegacyTitleId> {
    // MIN over the CASE ignores rows of other kinds because their CASE yields NULL, but
    // COUNT(DISTINCT id) still counts every top-level row in the group. A (providerId, categoryId)
    // group is kept only when all its rows share one id and at least one row is MOVIE or SERIES,
    // so the id read below is never NULL.
    val _sql: String =
        "SELECT providerId,categoryId,MIN(CASE WHEN kind IN ('MOVIE','SERIES') THEN id END) AS id FROM contents WHERE sourceId=? AND parentKey='' AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module IN ('MOVIES','SERIES')) GROUP BY providerId,categoryId HAVING COUNT(DISTINCT id)=1 AND SUM(CASE WHEN kind IN ('MOVIE','SERIES') THEN 1 ELSE 0 END)>0 LIMIT 4097"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        val _columnIndexOfProviderId: Int = 0
        val _columnIndexOfCategoryId: Int = 1
        val _columnIndexOfId: Int = 2
        val _result: MutableList<LegacyTitleId> = mutableListOf()
        while (_stmt.step()) {
          val _item: LegacyTitleId
          val _tmpProviderId: String
          _tmpProviderId = _stmt.getText(_columnIndexOfProviderId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          _item = LegacyTitleId(_tmpProviderId,_tmpCategoryId,_tmpId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun globalCandidatePrefix(generation: String, category: String): List<ContentEntity> {
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND categoryId=? AND parentKey='' ORDER BY ordinal LIMIT 3"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, category)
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
          // SQLite stores integers as 64-bit values, and values outside Int range wrap when
          // narrowed here.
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
          // adult is stored as an integer, and any non-zero value reads as true.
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

  public override suspend fun globalCandidateRows(
    generation: String,
    category: String,
    provider: String,
  ): List<ContentEntity> {
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND categoryId=? AND providerId=? AND parentKey='' LIMIT 2"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, category)
        _argIndex = 3
        _stmt.bindText(_argIndex, provider)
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

  public override suspend fun categoryContentCount(generation: String, category: String): Int {
    val _sql: String =
        "SELECT count(*) FROM contents WHERE generation=? AND categoryId=? AND parentKey=''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, category)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp.toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun feedReferences(generation: String): Int {
    // Returns 0 when no feed points at the generation.
    val _sql: String = "SELECT count(*) FROM feeds WHERE generation=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp.toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun categoryExists(generation: String, category: String): Int {
    // Returns 0 when the category is absent from that generation.
    val _sql: String = "SELECT count(*) FROM categories WHERE generation=? AND id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, category)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp.toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
