package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class LigaDao_Impl : LigaDao {
  private val __db: RoomDatabase

  /**
   * Finds activity saved against a series in the previous generation that has exactly one episode,
   * when that episode's id now exists as a root MOVIE or LIVE item of the target generation for
   * the same source. Each row carries the new content id so the bookmark can be moved onto it.
   * Results are keyset-paged by new id, 60 at a time: pass the last contentId returned as after.
   */
  public override suspend fun reclassifiedBookmarks(
    source: String,
    previous: String,
    target: String,
    after: String,
  ): List<ReclassifiedBookmark> {
    // Placeholder order is s.generation, e.generation, n.generation, n.sourceId, a.sourceId, n.id,
    // siblings.generation. The NOT EXISTS drops any series holding a second episode in the
    // previous generation, so only one-episode series are matched.
    val _sql =
        "SELECT n.id AS contentId,a.favourite,a.lastPlayed,a.positionMs FROM activity a JOIN contents s ON s.sourceId=a.sourceId AND s.id=a.contentId AND s.generation=? AND s.kind='SERIES' JOIN contents e ON e.generation=? AND e.parentKey=s.id AND e.kind='EPISODE' JOIN contents n ON n.generation=? AND n.sourceId=? AND n.id=e.id AND n.parentKey='' AND n.kind IN ('MOVIE','LIVE') WHERE a.sourceId=? AND n.id>? AND NOT EXISTS (SELECT 1 FROM contents siblings WHERE siblings.generation=? AND siblings.parentKey=s.id AND siblings.kind='EPISODE' AND siblings.id!=e.id) ORDER BY n.id LIMIT 60"
    // Runs as a read-only call outside a transaction, and prepares the statement on the connection
    // it is given.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The bindings must follow the placeholder order above. In that order, previous appears
        // three times and source twice.
        _stmt.bindText(_argIndex, previous)
        _argIndex = 2
        _stmt.bindText(_argIndex, previous)
        _argIndex = 3
        _stmt.bindText(_argIndex, target)
        _argIndex = 4
        _stmt.bindText(_argIndex, source)
        _argIndex = 5
        _stmt.bindText(_argIndex, source)
        _argIndex = 6
        _stmt.bindText(_argIndex, after)
        _argIndex = 7
        _stmt.bindText(_argIndex, previous)
        // Fixed positions follow the SELECT list order (contentId, favourite, lastPlayed,
        // positionMs). Reordering the columns in the SQL without changing these would read the
        // wrong fields.
        val _columnIndexOfContentId: Int = 0
        val _columnIndexOfFavourite: Int = 1
        val _columnIndexOfLastPlayed: Int = 2
        val _columnIndexOfPositionMs: Int = 3
        val _result: MutableList<ReclassifiedBookmark> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReclassifiedBookmark
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpFavourite: Boolean
          val _tmp: Int
          // favourite is stored as an integer, and any nonzero value is read as true.
          _tmp = _stmt.getLong(_columnIndexOfFavourite).toInt()
          _tmpFavourite = _tmp != 0
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          _item =
              ReclassifiedBookmark(_tmpContentId,_tmpFavourite,_tmpLastPlayed,_tmpPositionMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally so the statement is released even if binding or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * Counts the root items (those with an empty parentKey) of one generation.
   */
  public override suspend fun rootCount(generation: String): Int {
    val _sql: String = "SELECT count(*) FROM contents WHERE generation=? AND parentKey=''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        val _result: Int
        // count(*) without GROUP BY always yields one row, so the zero branch only guards against
        // an empty result.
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
   * Gives the root item count of a generation and the next free ordinal after its highest one.
   */
  public override suspend fun titleCopySummary(generation: String): TitleCopySummary {
    // COALESCE makes an empty generation yield nextOrdinal 0. With a highest ordinal of 41, it
    // yields 42.
    val _sql: String =
        "SELECT count(*) AS items,COALESCE(MAX(ordinal),-1)+1 AS nextOrdinal FROM contents WHERE generation=? AND parentKey=''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        val _columnIndexOfItems: Int = 0
        val _columnIndexOfNextOrdinal: Int = 1
        val _result: TitleCopySummary
        if (_stmt.step()) {
          val _tmpItems: Int
          _tmpItems = _stmt.getLong(_columnIndexOfItems).toInt()
          val _tmpNextOrdinal: Int
          _tmpNextOrdinal = _stmt.getLong(_columnIndexOfNextOrdinal).toInt()
          _result = TitleCopySummary(_tmpItems,_tmpNextOrdinal)
        } else {
          // An aggregate without GROUP BY always returns one row, so this branch only fires if the
          // query shape changes.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <pt.liga.iptv.persistence.TitleCopySummary>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Offset paging over a generation's root items, sorted by ordinal. The limit is bound before the
   * offset to match the SQL.
   */
  public override suspend fun rootPage(
    generation: String,
    offset: Int,
    limit: Int,
  ): List<ContentEntity> {
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey='' ORDER BY ordinal LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, offset.toLong())
        // SELECT * leaves column positions unfixed, so each index is looked up by name. A missing
        // column throws here rather than reading the wrong data.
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
          // Integer columns are read as Long and narrowed to Int.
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
          // adult is stored as an integer, and any nonzero value is read as true.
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

  /**
   * Keyset paging over a generation's root LIVE items, sorted by providerId. To get the next page,
   * pass the last providerId returned as after.
   */
  public override suspend fun liveIdPage(
    generation: String,
    after: String,
    limit: Int,
  ): List<ContentEntity> {
    // providerId is text, so the comparison and the ordering are by text, not by number.
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey='' AND kind='LIVE' AND providerId>? ORDER BY providerId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, after)
        _argIndex = 3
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

  /**
   * Returns the single root MOVIE or SERIES id that the source, provider and category map to
   * across the source's MOVIES and SERIES feed generations. It returns null when there is no match
   * or when more than one distinct id exists.
   */
  public override suspend fun previousTitleId(
    source: String,
    provider: String,
    category: String,
  ): String? {
    // HAVING COUNT(DISTINCT id)=1 removes the group when the triple maps to more than one id. When
    // that single id belongs to another kind, the CASE makes MIN return NULL.
    val _sql: String =
        "SELECT MIN(CASE WHEN kind IN ('MOVIE','SERIES') THEN id END) FROM contents WHERE sourceId=? AND providerId=? AND categoryId=? AND parentKey='' AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module IN ('MOVIES','SERIES')) GROUP BY sourceId,providerId,categoryId HAVING COUNT(DISTINCT id)=1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, provider)
        _argIndex = 3
        _stmt.bindText(_argIndex, category)
        _argIndex = 4
        // The fourth placeholder binds source again for the feeds subquery.
        _stmt.bindText(_argIndex, source)
        val _result: String?
        if (_stmt.step()) {
          // A NULL here means the only matching id is not a MOVIE or SERIES.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          // No row means either no root item matched or the group was removed by HAVING.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
