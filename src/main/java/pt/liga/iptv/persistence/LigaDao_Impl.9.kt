package pt.liga.iptv.persistence

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

public class LigaDao_Impl(
  __db: RoomDatabase,
) : LigaDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * A row is listed only if its generation is a current feed generation (not STAGING: or INPUT:)
   * or a portal category's generation or fallbackGeneration (not IMPORT:). It is dropped when the
   * same id also exists under another portal generation. It is also dropped when its category has
   * a complete portal listing under a different non-empty generation.
   */
  override fun activityContents(
    source: String,
    favourites: Boolean,
    hideAdult: Boolean,
  ): PagingSource<Int, ContentEntity> {
    // favourites=true lists favourite items; otherwise recently played items, newest first
    val _sql: String =
        "SELECT c.* FROM contents c JOIN activity a ON c.sourceId=a.sourceId AND c.id=a.contentId WHERE c.sourceId=? AND c.kind!='SEASON' AND c.generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%') AND NOT EXISTS (SELECT 1 FROM contents n WHERE n.sourceId=? AND n.id=c.id AND n.generation!=c.generation AND n.generation IN (SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%')) AND NOT EXISTS (SELECT 1 FROM portal_categories p WHERE p.sourceId=? AND p.module NOT LIKE 'IMPORT:%' AND p.categoryId=c.categoryId AND p.complete=1 AND p.generation!=c.generation AND p.generation!='') AND ((?=1 AND a.favourite=1) OR (?=0 AND a.lastPlayed>0)) AND (?=0 OR (c.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=c.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=c.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=c.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=c.parentKey AND ap.sourceId=c.sourceId AND (ap.generation=c.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=c.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY CASE WHEN ?=0 THEN a.lastPlayed ELSE 0 END DESC, c.ordinal"
    // Placeholders bind by position. source fills the eight sourceId slots, favourites fills slots
    // 9, 10 and 12, and hideAdult fills slot 11. Editing the SQL means renumbering these binds.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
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
      val _tmp: Int = if (favourites) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 10
      val _tmp_1: Int = if (favourites) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      // With hideAdult = 1, a row is hidden if it is adult itself or if its category is adult in
      // its own generation or in any LIVE, MOVIES or SERIES feed generation. It is also hidden if
      // its parent row is adult or sits in an adult category. The LEFT JOIN keeps parents that
      // have no category row, so their own adult flag is still checked.
      _argIndex = 11
      val _tmp_2: Int = if (hideAdult) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_2.toLong())
      // Slot 12 is the ORDER BY switch. With favourites = 0, rows sort newest lastPlayed first and
      // then by ordinal. With favourites = 1 the CASE is always 0, so only ordinal decides.
      _argIndex = 12
      val _tmp_3: Int = if (favourites) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_3.toLong())
    }
    // The table names passed here are every table the query reads, including those used only in
    // subqueries.
    return object : ActivityContentsPagingSource(_rawQuery, this, __db, "contents", "activity",
        "feeds", "portal_categories", "categories") {
    }
  }

  override suspend fun recentByKind(
    source: String,
    kind: String,
    limit: Int,
    hideAdult: Boolean,
  ): List<ContentEntity> {
    val _sql: String =
        "SELECT c.* FROM contents c JOIN activity a ON c.sourceId=a.sourceId AND c.id=a.contentId WHERE c.sourceId=? AND c.kind=? AND c.kind!='SEASON' AND c.generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%') AND NOT EXISTS (SELECT 1 FROM contents n WHERE n.sourceId=? AND n.id=c.id AND n.generation!=c.generation AND n.generation IN (SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%')) AND NOT EXISTS (SELECT 1 FROM portal_categories p WHERE p.sourceId=? AND p.module NOT LIKE 'IMPORT:%' AND p.categoryId=c.categoryId AND p.complete=1 AND p.generation!=c.generation AND p.generation!='') AND a.lastPlayed>0 AND (?=0 OR (c.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=c.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=c.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=c.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=c.parentKey AND ap.sourceId=c.sourceId AND (ap.generation=c.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=c.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY a.lastPlayed DESC LIMIT ?"
    // The call opens a read-only connection and runs outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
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
        _stmt.bindText(_argIndex, source)
        _argIndex = 10
        val _tmp: Int = if (hideAdult) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // SQLite treats a negative LIMIT as no limit, so a negative limit returns every match.
        _argIndex = 11
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT c.* returns only contents columns, so names such as sourceId shared with activity
        // cannot collide. Each lookup throws if a column is missing, and indices are resolved once
        // before stepping.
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
        val _result: MutableList<ContentEntity> = mutableListOf<ContentEntity>()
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
          // Values outside the Int range are truncated by toInt().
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAdult).toInt()
          // Any non-zero stored value reads as adult.
          _tmpAdult = _tmp_1 != 0
          _item =
              ContentEntity(_tmpGeneration,_tmpId,_tmpSourceId,_tmpProviderId,_tmpCategoryId,_tmpName,_tmpSearchName,_tmpKind,_tmpOrdinal,_tmpEncryptedPlayback,_tmpEpgId,_tmpDescription,_tmpParentKey,_tmpSeason,_tmpEpisode,_tmpSeasonKey,_tmpStalkerOrigin,_tmpAdult)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  override fun seasons(
    generation: String,
    parent: String,
    hideAdult: Boolean,
  ): PagingSource<Int, SeasonRow> {
    // Rows are grouped per season and seasonKey. The name is taken from the group's SEASON row; a
    // group holding only episodes gets '' because any non-empty name sorts above ''. Groups with a
    // SEASON row sort by that row's smallest ordinal. Otherwise, if any row came from
    // stalkerOrigin 'vod' or 'series', the group sorts by its smallest ordinal. Otherwise it sorts
    // by season number with season 0 last, so seasons 2, 0, 1 come out as 1, 2, 0.
    val _sql: String =
        "SELECT season, seasonKey, MAX(CASE WHEN kind='SEASON' THEN name ELSE '' END) AS name FROM contents WHERE generation=? AND parentKey=? AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) GROUP BY season,seasonKey ORDER BY CASE WHEN SUM(CASE WHEN kind='SEASON' THEN 1 ELSE 0 END)>0 THEN MIN(CASE WHEN kind='SEASON' THEN ordinal ELSE 2147483647 END) WHEN MAX(CASE WHEN stalkerOrigin IN ('vod','series') THEN 1 ELSE 0 END)>0 THEN MIN(ordinal) ELSE CASE WHEN season=0 THEN 2147483647 ELSE season END END"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, generation)
      _argIndex = 2
      _stmt.bindText(_argIndex, parent)
      _argIndex = 3
      val _tmp: Int = if (hideAdult) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
    }
    return object : SeasonsPagingSource(_rawQuery, this, __db, "contents", "categories", "feeds")
        {
    }
  }

  override fun episodes(
    generation: String,
    parent: String,
    season: Int,
    natural: Boolean,
    seasonKey: String,
    hideAdult: Boolean,
  ): PagingSource<Int, ContentEntity> {
    // season = -1 matches every season and seasonKey = '' matches every key, so either filter can
    // be switched off on its own.
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey=? AND kind='EPISODE' AND (?=-1 OR season=?) AND (?='' OR seasonKey=?) AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY CASE WHEN ?=1 AND season=0 THEN 1 ELSE 0 END, CASE WHEN ?=1 THEN season ELSE 0 END, CASE WHEN ?=1 AND episode=0 THEN 1 ELSE 0 END, CASE WHEN ?=1 THEN episode ELSE 0 END, ordinal"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, generation)
      _argIndex = 2
      _stmt.bindText(_argIndex, parent)
      _argIndex = 3
      // The season is bound twice because slot 3 tests for -1 and slot 4 compares against the
      // column.
      _stmt.bindLong(_argIndex, season.toLong())
      _argIndex = 4
      _stmt.bindLong(_argIndex, season.toLong())
      _argIndex = 5
      _stmt.bindText(_argIndex, seasonKey)
      _argIndex = 6
      _stmt.bindText(_argIndex, seasonKey)
      _argIndex = 7
      val _tmp: Int = if (hideAdult) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      // With natural = 1, episodes sort by season, then episode, then ordinal, and a 0 season or 0
      // episode goes after the numbered ones. For example, seasons 2, 0, 1 come out as 1, 2, 0.
      // With natural = 0 every CASE yields 0 and only ordinal decides the order.
      _argIndex = 8
      val _tmp_1: Int = if (natural) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _argIndex = 9
      val _tmp_2: Int = if (natural) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_2.toLong())
      _argIndex = 10
      val _tmp_3: Int = if (natural) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_3.toLong())
      _argIndex = 11
      val _tmp_4: Int = if (natural) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_4.toLong())
    }
    return object : EpisodesPagingSource(_rawQuery, this, __db, "contents", "categories", "feeds")
        {
    }
  }
}
