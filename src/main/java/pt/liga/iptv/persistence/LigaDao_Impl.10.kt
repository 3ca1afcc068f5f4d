package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class LigaDao_Impl(
  private val __db: RoomDatabase,
) : LigaDao {
  public override suspend fun nextEpisode(
    generation: String,
    parent: String,
    season: Int,
    episode: Int,
    ordinal: Int,
    hideAdult: Boolean,
  ): ContentEntity? {
    // Rows come back in (season, episode, ordinal) order, and the WHERE clause keeps only tuples
    // strictly after the current one. From (2, 5, 0) the candidates are (2, 5, 1), then (2, 6,
    // any), then (3, any, any), and only the first is returned.
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey=? AND kind='EPISODE' AND (?=0 OR adult=0) AND (season>? OR (season=? AND (episode>? OR (episode=? AND ordinal>?)))) ORDER BY season,episode,ordinal LIMIT 1"
    // Runs on a read-only connection outside a transaction. The statement is closed in the finally
    // block even when a bind or read throws.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, parent)
        _argIndex = 3
        // With 0 bound, "?=0" is true and every row passes. With 1 bound, only rows with adult=0
        // remain.
        val _tmp: Int = if (hideAdult) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        // Each "?" binds by position, so season and episode are bound twice. The bind order must
        // match the placeholder order in the SQL.
        _stmt.bindLong(_argIndex, season.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, season.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, episode.toLong())
        _argIndex = 7
        _stmt.bindLong(_argIndex, episode.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, ordinal.toLong())
        // Columns are looked up by name from SELECT *, so column order does not matter. A renamed
        // or missing column throws here rather than reading the wrong field.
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
          // Integer columns are read as Long and narrowed with toInt(), which wraps any value
          // outside the Int range.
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
          val _tmp_1: Int
          // The flag is stored as an integer. Any nonzero value reads as true.
          _tmp_1 = _stmt.getLong(_columnIndexOfAdult).toInt()
          val _tmpAdult: Boolean
          _tmpAdult = _tmp_1 != 0
          // The arguments are positional, so this order must follow the ContentEntity
          // constructor's parameter order.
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

  public override suspend fun activitySnapshotForBackup(): List<ActivityEntity> {
    // Returns at most 100001 rows. Sorting by sourceId then contentId gives the same order for the
    // same data on every call.
    val _sql: String = "SELECT * FROM activity ORDER BY sourceId,contentId LIMIT 100001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "lastPlayed")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _result: MutableList<ActivityEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ActivityEntity
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavourite).toInt()
          val _tmpFavourite: Boolean
          _tmpFavourite = _tmp != 0
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          _item =
              ActivityEntity(_tmpSourceId,_tmpContentId,_tmpFavourite,_tmpLastPlayed,_tmpPositionMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first matching row, or null when the pair has no activity.
   */
  public override suspend fun activity(source: String, content: String): ActivityEntity? {
    val _sql: String = "SELECT * FROM activity WHERE sourceId=? AND contentId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, content)
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "lastPlayed")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _result: ActivityEntity?
        if (_stmt.step()) {
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavourite).toInt()
          val _tmpFavourite: Boolean
          _tmpFavourite = _tmp != 0
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          _result =
              ActivityEntity(_tmpSourceId,_tmpContentId,_tmpFavourite,_tmpLastPlayed,_tmpPositionMs)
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
   * Emits the number of activity rows for the source. The query runs again whenever the activity
   * table is invalidated.
   */
  public override fun activityVersion(source: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM activity WHERE sourceId=?"
    return createFlow(__db, false, arrayOf("activity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        val _result: Int
        // COUNT(*) always yields one row, so the 0 branch only applies if the statement produces
        // none.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun guide(
    generation: String,
    channel: String,
    now: Long,
    limit: Int,
  ): List<ProgrammeEntity> {
    // The filter endsAt>now keeps the programme now airing plus later ones. With now=1000, a
    // 900–1100 slot is kept and an 800–1000 slot is dropped. Rows are sorted by start and capped
    // at limit.
    val _sql: String =
        "SELECT * FROM programmes WHERE generation=? AND channelId=? AND endsAt>? ORDER BY startsAt LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, channel)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        // Per SQLite, a negative LIMIT means no cap.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "startsAt")
        val _columnIndexOfEndsAt: Int = getColumnIndexOrThrow(_stmt, "endsAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _result: MutableList<ProgrammeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProgrammeEntity
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpStartsAt: Long
          _tmpStartsAt = _stmt.getLong(_columnIndexOfStartsAt)
          val _tmpEndsAt: Long
          _tmpEndsAt = _stmt.getLong(_columnIndexOfEndsAt)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          _item =
              ProgrammeEntity(_tmpGeneration,_tmpChannelId,_tmpStartsAt,_tmpEndsAt,_tmpTitle,_tmpDescription)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun guideWindow(
    generation: String,
    channel: String,
    fromMs: Long,
    untilMs: Long,
    limit: Int,
  ): List<ProgrammeEntity> {
    // This is an overlap test with both bounds inclusive. For a window from 1000 to 2000, slots
    // 500–1000 and 2000–2500 are both included because they touch an edge.
    val _sql: String =
        "SELECT * FROM programmes WHERE generation=? AND channelId=? AND endsAt>=? AND startsAt<=? ORDER BY startsAt LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, channel)
        _argIndex = 3
        _stmt.bindLong(_argIndex, fromMs)
        _argIndex = 4
        _stmt.bindLong(_argIndex, untilMs)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "startsAt")
        val _columnIndexOfEndsAt: Int = getColumnIndexOrThrow(_stmt, "endsAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _result: MutableList<ProgrammeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProgrammeEntity
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpStartsAt: Long
          _tmpStartsAt = _stmt.getLong(_columnIndexOfStartsAt)
          val _tmpEndsAt: Long
          _tmpEndsAt = _stmt.getLong(_columnIndexOfEndsAt)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          _item =
              ProgrammeEntity(_tmpGeneration,_tmpChannelId,_tmpStartsAt,_tmpEndsAt,_tmpTitle,_tmpDescription)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun epgChannelsById(live: String, generation: String): Int {
    // DISTINCT c.id counts each channel once, even though the join yields one row per matching
    // programme.
    val _sql: String =
        "SELECT COUNT(DISTINCT c.id) FROM contents c JOIN programmes p ON p.generation=? AND p.channelId=c.epgId WHERE c.generation=? AND c.kind='LIVE'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The first placeholder filters programmes and takes generation. The second filters
        // contents and takes live.
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, live)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Same count as epgChannelsById, but programmes are matched on the channel's name instead of
   * epgId.
   */
  public override suspend fun epgChannelsByName(live: String, generation: String): Int {
    val _sql: String =
        "SELECT COUNT(DISTINCT c.id) FROM contents c JOIN programmes p ON p.generation=? AND p.channelId=c.name WHERE c.generation=? AND c.kind='LIVE'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The bind order is the same as in epgChannelsById: generation goes to programmes, live
        // goes to contents.
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, live)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Counts live channels that have a non-empty epgId and no programme under any of epgId,
   * providerId or name. NOT EXISTS leaves each channel row counted at most once, so COUNT(*) needs
   * no DISTINCT.
   */
  public override suspend fun epgChannelsUnmatched(live: String, generation: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM contents c WHERE c.generation=? AND c.kind='LIVE' AND c.epgId!='' AND NOT EXISTS(SELECT 1 FROM programmes p WHERE p.generation=? AND p.channelId IN (c.epgId,c.providerId,c.name))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The contents filter comes first in this SQL, so live is bound before generation, the
        // reverse of the two queries above.
        _stmt.bindText(_argIndex, live)
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun currentProgramme(
    generation: String,
    channel: String,
    now: Long,
  ): ProgrammeEntity? {
    // The interval is half-open, startsAt <= now < endsAt. A programme ending exactly at now is
    // excluded, so back-to-back slots never both match at the boundary.
    val _sql: String =
        "SELECT * FROM programmes WHERE generation=? AND channelId=? AND startsAt<=? AND endsAt>? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, channel)
        _argIndex = 3
        // The same now value fills both placeholders, since positional binding cannot reuse one
        // parameter.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "startsAt")
        val _columnIndexOfEndsAt: Int = getColumnIndexOrThrow(_stmt, "endsAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _result: ProgrammeEntity?
        if (_stmt.step()) {
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpStartsAt: Long
          _tmpStartsAt = _stmt.getLong(_columnIndexOfStartsAt)
          val _tmpEndsAt: Long
          _tmpEndsAt = _stmt.getLong(_columnIndexOfEndsAt)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          _result =
              ProgrammeEntity(_tmpGeneration,_tmpChannelId,_tmpStartsAt,_tmpEndsAt,_tmpTitle,_tmpDescription)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

}
