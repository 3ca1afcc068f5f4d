/*
 * Runs every LigaDao operation against the RoomDatabase held in __db. Writes go through the insert
 * adapters, or through explicit UPDATE, DELETE and INSERT…SELECT statements, inside a write
 * transaction. One-off reads prepare a statement on a read-only connection. Observable reads
 * return Flows that re-run whenever a listed table changes. Paging methods hand a bound
 * RoomRawQuery to paging sources, which add LIMIT and OFFSET for each page. Rows are separated by
 * generation strings, and many queries keep only generations that feeds or portal_categories rows
 * reference.
 */
package pt.liga.iptv.persistence

import androidx.paging.PagingSource
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements LigaDao over Room. The paging sources read __db, so it is internal; the insert
 * adapters are the ones that bind the columns of createAllTables in LigaDatabase_Impl.
 */
@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_WITH_TYPE_PARAMETERS_WARNING")
class LigaDao_Impl(
  internal val __db: RoomDatabase,
) : LigaDao {
  /**
   * Each adapter is created once with the DAO and reused by every insert of its entity. The SQL
   * and binding they use come from the adapter classes instantiated here, not from this class.
   */
  private val __insertAdapterOfSeriesMetadataEntity: EntityInsertAdapter<SeriesMetadataEntity> = SeriesMetadataInsertAdapter()

  private val __insertAdapterOfM3uValidatorEntity: EntityInsertAdapter<M3uValidatorEntity> = M3uValidatorInsertAdapter()

  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity> = CategoryInsertAdapter()

  private val __insertAdapterOfPortalPageEntity: EntityInsertAdapter<PortalPageEntity> = PortalPageInsertAdapter()

  private val __insertAdapterOfPortalCategoryEntity: EntityInsertAdapter<PortalCategoryEntity> = PortalCategoryInsertAdapter()

  private val __insertAdapterOfDiagnosticClearEntity: EntityInsertAdapter<DiagnosticClearEntity> = DiagnosticClearInsertAdapter()

  private val __insertAdapterOfSyncAttemptEntity: EntityInsertAdapter<SyncAttemptEntity> = SyncAttemptInsertAdapter()

  private val __insertAdapterOfSourceEntity: EntityInsertAdapter<SourceEntity> = SourceInsertAdapter()

  private val __insertAdapterOfFeedEntity: EntityInsertAdapter<FeedEntity> = FeedInsertAdapter()

  private val __insertAdapterOfContentEntity: EntityInsertAdapter<ContentEntity> = ContentInsertAdapter()

  private val __insertAdapterOfProgrammeEntity: EntityInsertAdapter<ProgrammeEntity> = ProgrammeInsertAdapter()

  private val __insertAdapterOfActivityEntity: EntityInsertAdapter<ActivityEntity> = ActivityInsertAdapter()

  /**
   * performSuspending is called with isReadOnly false and inTransaction true. The insert therefore
   * runs on a writable connection inside a transaction: the row is committed when the call
   * returns, and nothing is written if the insert throws.
   */
  public override suspend fun saveSeriesMetadata(row: SeriesMetadataEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSeriesMetadataEntity.insert(_connection, row)
  }

  /**
   * Same write path as saveSeriesMetadata, with one validator row inserted per call in its own
   * transaction.
   */
  public override suspend fun saveM3uValidator(row: M3uValidatorEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfM3uValidatorEntity.insert(_connection, row)
  }

  /**
   * insertAndReturnIdsList inserts the rows in list order and returns the SQLite rowid of each, so
   * result index i belongs to rows[i]. The whole list shares one transaction, so a failure on any
   * row leaves none of them written. An empty list returns an empty list.
   */
  public override suspend fun insertM3uCategories(rows: List<CategoryEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfCategoryEntity.insertAndReturnIdsList(_connection, rows)
    _result
  }

  /**
   * One page row per call, committed in its own write transaction.
   */
  public override suspend fun savePortalPage(page: PortalPageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPortalPageEntity.insert(_connection, page)
  }

  /**
   * Single-row form of savePortalCategories; each call is a separate transaction.
   */
  public override suspend fun savePortalCategory(row: PortalCategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPortalCategoryEntity.insert(_connection, row)
  }

  /**
   * The list overload inserts every row through the same adapter inside one transaction, so the
   * batch is all or nothing. An empty list writes nothing.
   */
  public override suspend fun savePortalCategories(rows: List<PortalCategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPortalCategoryEntity.insert(_connection, rows)
  }

  /**
   * One diagnostic row per call, in its own write transaction.
   */
  public override suspend fun saveDiagnosticClear(row: DiagnosticClearEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDiagnosticClearEntity.insert(_connection, row)
  }

  /**
   * Writes one attempt per call, in its own transaction, and reads nothing back.
   */
  public override suspend fun saveAttempt(attempt: SyncAttemptEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncAttemptEntity.insert(_connection, attempt)
  }

  /**
   * Same all-or-nothing batch as savePortalCategories, but for categories, and without returning
   * row ids as insertM3uCategories does.
   */
  public override suspend fun insertCategories(categories: List<CategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, categories)
  }

  /**
   * One source row per call, in its own write transaction.
   */
  public override suspend fun saveSource(source: SourceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceEntity.insert(_connection, source)
  }

  /**
   * One feed row per call, in its own write transaction.
   */
  public override suspend fun saveFeed(feed: FeedEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFeedEntity.insert(_connection, feed)
  }

  /**
   * Single category insert; for several categories, insertCategories keeps them in one
   * transaction.
   */
  public override suspend fun insertCategory(category: CategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, category)
  }

  /**
   * One transaction covers the whole list. A large list therefore keeps the write transaction open
   * until every row is bound and inserted, and a failure on any item discards the rest.
   */
  public override suspend fun insertContents(items: List<ContentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContentEntity.insert(_connection, items)
  }

  /**
   * Same single-transaction batch as insertContents, but for programme rows.
   */
  public override suspend fun insertProgrammes(items: List<ProgrammeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProgrammeEntity.insert(_connection, items)
  }

  /**
   * One activity row per call, in its own write transaction.
   */
  public override suspend fun saveActivity(activity: ActivityEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityEntity.insert(_connection, activity)
  }

  /**
   * Runs on a read-only connection without a transaction. DISTINCT collapses several RUNNING
   * attempts of the same source into one id. An empty list means no attempt currently has status
   * RUNNING.
   */
  public override suspend fun runningAttemptSources(): List<String> {
    val _sql: String = "SELECT DISTINCT sourceId FROM sync_attempts WHERE status='RUNNING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is prepared on each call and closed in finally, so it is released even when
      // reading a row throws.
      try {
        val _result: MutableList<String> = mutableListOf()
        // Each step moves to the next row and returns false after the last one; column 0 is the
        // only selected column.
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        // The list is the last expression of the lambda, so performSuspending returns it as the
        // method's result.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on generation and id only, across every source. EXISTS always produces one row holding
   * 0 or 1, which is mapped to false or true.
   */
  public override suspend fun contentExists(generation: String, id: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM contents WHERE generation=? AND id=?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are numbered from 1 in the order their '?' appears in the SQL: generation
        // fills the first and id the second.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // EXISTS yields only 0 or 1, so narrowing the Long to Int cannot lose anything here.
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

  /**
   * True when the source has at least one activity row, whatever that row's other columns hold,
   * because only sourceId is tested.
   */
  public override suspend fun sourceHasActivity(source: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM activity WHERE sourceId=?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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

  /**
   * Looks up one row by the pair of sourceId and seriesId. Only the first row is read, and null
   * means no row matched.
   */
  public override suspend fun seriesMetadata(source: String, series: String): SeriesMetadataEntity? {
    val _sql: String = "SELECT * FROM series_metadata WHERE sourceId=? AND seriesId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, series)
        // Column positions are looked up by name once, before reading. getColumnIndexOrThrow
        // throws if SELECT * no longer returns a column of that name, so a renamed column fails
        // here instead of reading the wrong value.
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfTitleGeneration: Int = getColumnIndexOrThrow(_stmt, "titleGeneration")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfEpisodes: Int = getColumnIndexOrThrow(_stmt, "episodes")
        val _columnIndexOfSeasons: Int = getColumnIndexOrThrow(_stmt, "seasons")
        val _columnIndexOfPlayable: Int = getColumnIndexOrThrow(_stmt, "playable")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: SeriesMetadataEntity?
        if (_stmt.step()) {
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpTitleGeneration: String
          _tmpTitleGeneration = _stmt.getText(_columnIndexOfTitleGeneration)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpEpisodes: Int
          // getLong(...).toInt() keeps only the low 32 bits, so a stored value outside the Int
          // range would wrap instead of failing.
          _tmpEpisodes = _stmt.getLong(_columnIndexOfEpisodes).toInt()
          val _tmpSeasons: Int
          _tmpSeasons = _stmt.getLong(_columnIndexOfSeasons).toInt()
          val _tmpPlayable: Int
          _tmpPlayable = _stmt.getLong(_columnIndexOfPlayable).toInt()
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          // Constructor arguments are positional and must stay in the entity's parameter order.
          // Swapping two String columns here would still compile and would silently mix their
          // values.
          _result = SeriesMetadataEntity(_tmpSourceId,_tmpSeriesId,_tmpTitleGeneration,_tmpRevision,_tmpState,_tmpGeneration,_tmpEpisodes,_tmpSeasons,_tmpPlayable,_tmpError)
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
   * createFlow runs the query when the Flow is collected and again after every write that
   * invalidates series_metadata, even a write to another series. It emits null whenever no row
   * matches. The false argument means the read is not wrapped in a transaction.
   */
  public override fun seriesMetadataFlow(source: String, series: String): Flow<SeriesMetadataEntity?> {
    val _sql: String = "SELECT * FROM series_metadata WHERE sourceId=? AND seriesId=?"
    return createFlow(__db, false, arrayOf("series_metadata")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, series)
        // Same name-based column lookup as seriesMetadata. It is repeated on every re-run, because
        // the statement is prepared anew each time the Flow re-queries.
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfTitleGeneration: Int = getColumnIndexOrThrow(_stmt, "titleGeneration")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfEpisodes: Int = getColumnIndexOrThrow(_stmt, "episodes")
        val _columnIndexOfSeasons: Int = getColumnIndexOrThrow(_stmt, "seasons")
        val _columnIndexOfPlayable: Int = getColumnIndexOrThrow(_stmt, "playable")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: SeriesMetadataEntity?
        if (_stmt.step()) {
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpTitleGeneration: String
          _tmpTitleGeneration = _stmt.getText(_columnIndexOfTitleGeneration)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpEpisodes: Int
          _tmpEpisodes = _stmt.getLong(_columnIndexOfEpisodes).toInt()
          val _tmpSeasons: Int
          _tmpSeasons = _stmt.getLong(_columnIndexOfSeasons).toInt()
          val _tmpPlayable: Int
          _tmpPlayable = _stmt.getLong(_columnIndexOfPlayable).toInt()
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          _result = SeriesMetadataEntity(_tmpSourceId,_tmpSeriesId,_tmpTitleGeneration,_tmpRevision,_tmpState,_tmpGeneration,_tmpEpisodes,_tmpSeasons,_tmpPlayable,_tmpError)
        } else {
          _result = null
        }
        // return@createFlow hands the mapped row, or null, back as the next value the Flow emits.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reclassifiedBookmarks(
    source: String,
    previous: String,
    target: String,
    after: String,
  ): List<ReclassifiedBookmark> {
    // Finds activity rows on a SERIES in the previous generation whose only EPISODE reappears
    // under the same id as a root MOVIE or LIVE in the target generation, and returns that new id
    // with the activity values. The NOT EXISTS over siblings drops any series that has a second
    // episode. Rows are ordered by the new id and capped at 60, so a second call with after set to
    // the last contentId returns the next page.
    val _sql =
        "SELECT n.id AS contentId,a.favourite,a.lastPlayed,a.positionMs FROM activity a JOIN contents s ON s.sourceId=a.sourceId AND s.id=a.contentId AND s.generation=? AND s.kind='SERIES' JOIN contents e ON e.generation=? AND e.parentKey=s.id AND e.kind='EPISODE' JOIN contents n ON n.generation=? AND n.sourceId=? AND n.id=e.id AND n.parentKey='' AND n.kind IN ('MOVIE','LIVE') WHERE a.sourceId=? AND n.id>? AND NOT EXISTS (SELECT 1 FROM contents siblings WHERE siblings.generation=? AND siblings.parentKey=s.id AND siblings.kind='EPISODE' AND siblings.id!=e.id) ORDER BY n.id LIMIT 60"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Seven slots, in SQL order. previous fills slots 1, 2 and 7, for the series, episode and
        // sibling generations. target fills slot 3, for the new root. source fills slots 4 and 5,
        // for the new root and the activity row. after fills slot 6, as the exclusive lower bound
        // on the new id.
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
        // Result columns are read by fixed position rather than by name, matching the SELECT order
        // n.id, favourite, lastPlayed, positionMs. Reordering the SELECT list means changing these
        // four constants with it.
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
          // favourite is stored as an integer, and any non-zero value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfFavourite).toInt()
          _tmpFavourite = _tmp != 0
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          // The four values go into ReclassifiedBookmark positionally, in the same order as the
          // SELECT list.
          _item =
              ReclassifiedBookmark(_tmpContentId,_tmpFavourite,_tmpLastPlayed,_tmpPositionMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts root rows, those with an empty parentKey, in one generation, so seasons and episodes
   * are excluded. An unknown generation counts 0.
   */
  public override suspend fun rootCount(generation: String): Int {
    val _sql: String = "SELECT count(*) FROM contents WHERE generation=? AND parentKey=''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // count(*) returns a Long; narrowing it to Int matters only for counts beyond the Int
          // range.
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
   * items counts the generation's roots, and nextOrdinal is one past their highest ordinal, with
   * COALESCE turning an empty set into 0. For example, roots with ordinals 0 to 41 give items 42
   * and nextOrdinal 42, while no roots at all give 0 and 0.
   */
  public override suspend fun titleCopySummary(generation: String): TitleCopySummary {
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
          // With no row to map, the call throws IllegalStateException through error() instead of
          // returning a default summary.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <pt.liga.iptv.persistence.TitleCopySummary>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rootPage(
    generation: String,
    offset: Int,
    limit: Int,
  ): List<ContentEntity> {
    // Pages through roots in ordinal order with LIMIT and OFFSET; offset 40 with limit 20 returns
    // the 41st to 60th roots. SQLite treats a negative LIMIT as no limit and a negative OFFSET as
    // zero.
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey='' ORDER BY ordinal LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        // LIMIT comes before OFFSET in the SQL, so limit fills slot 2 and offset slot 3, even
        // though the parameters are declared the other way round.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, offset.toLong())
        // Name lookups for all eighteen columns that the ContentEntity constructor takes. The same
        // block recurs in every method here that maps contents rows, and each copy must be changed
        // when a column is added.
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
          // ordinal is an integer column narrowed to Int, like season and episode below.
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
          // adult is read as an integer, and any non-zero value becomes true.
          _tmp = _stmt.getLong(_columnIndexOfAdult).toInt()
          _tmpAdult = _tmp != 0
          // All eighteen values are passed positionally, in the entity's constructor order.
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

  public override suspend fun liveIdPage(
    generation: String,
    after: String,
    limit: Int,
  ): List<ContentEntity> {
    // Keyset page of LIVE roots sorted by providerId: it returns rows strictly after the given
    // providerId, up to limit. Passing the last providerId of one page as after returns the next
    // page, and after '' starts from the beginning. Rows with an empty providerId never qualify,
    // because '' is not greater than ''.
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
        // limit is bound last, matching the final '?'. A negative limit means no limit in SQLite.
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

  public override suspend fun previousTitleId(
    source: String,
    provider: String,
    category: String,
  ): String? {
    // For one source, provider and category, the query looks only at roots in the generations of
    // the source's MOVIES and SERIES feeds. These rows form a single group, which is kept only
    // when it holds exactly one distinct id. MIN(CASE ...) then returns that id if its row is a
    // MOVIE or SERIES, and NULL otherwise, for example when the only row is LIVE.
    val _sql: String =
        "SELECT MIN(CASE WHEN kind IN ('MOVIE','SERIES') THEN id END) FROM contents WHERE sourceId=? AND providerId=? AND categoryId=? AND parentKey='' AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module IN ('MOVIES','SERIES')) GROUP BY sourceId,providerId,categoryId HAVING COUNT(DISTINCT id)=1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // source fills slot 1 for the contents filter and slot 4 for the feeds subquery; provider
        // and category fill slots 2 and 3.
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, provider)
        _argIndex = 3
        _stmt.bindText(_argIndex, category)
        _argIndex = 4
        _stmt.bindText(_argIndex, source)
        val _result: String?
        if (_stmt.step()) {
          // Three cases give null. With no matching rows there is no group, so step returns false.
          // With several distinct ids, HAVING removes the group. With a single id whose kind is
          // neither MOVIE nor SERIES, the CASE yields NULL.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

    override suspend fun previousScopedEpisodes(
        generation: String,
        parent: String,
        seasonKey: String,
        season: Int,
        seasonId: String,
        provider: String,
        episode: Int,
        known: Boolean,
    ): List<ContentEntity> {
        // Finds episodes of one parent in one generation that match both a season criterion and an
        // episode criterion. A season matches by non-empty seasonKey, by a season number of 0 or
        // more, or by seasonId naming the providerId of a SEASON row with the same season. An
        // episode matches by non-empty provider, or by episode number when known is true. LIMIT 2
        // means one row is a single match and two rows mean more than one.
        val _sql: String = "SELECT e.* FROM contents e WHERE e.generation=? AND e.parentKey=? AND e.kind='EPISODE' AND ((?!='' AND e.seasonKey=?) OR (?>=0 AND e.season=?) OR (?!='' AND EXISTS(SELECT 1 FROM contents s WHERE s.generation=e.generation AND s.parentKey=e.parentKey AND s.kind='SEASON' AND s.season=e.season AND s.providerId=?))) AND ((?!='' AND e.providerId=?) OR (?=1 AND e.episode=?)) LIMIT 2"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Each criterion's value is bound twice: once for the guard that can switch its
                // branch off (empty text, negative season, known false) and once for the
                // comparison itself.
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, parent)
                _argIndex = 3
                // With seasonKey '', season -1 and seasonId '', all three season branches are
                // false, so no row can match and the result is empty.
                _stmt.bindText(_argIndex, seasonKey)
                _argIndex = 4
                _stmt.bindText(_argIndex, seasonKey)
                _argIndex = 5
                _stmt.bindLong(_argIndex, season.toLong())
                _argIndex = 6
                _stmt.bindLong(_argIndex, season.toLong())
                _argIndex = 7
                _stmt.bindText(_argIndex, seasonId)
                _argIndex = 8
                _stmt.bindText(_argIndex, seasonId)
                _argIndex = 9
                _stmt.bindText(_argIndex, provider)
                _argIndex = 10
                _stmt.bindText(_argIndex, provider)
                _argIndex = 11
                // known is bound as 1 or 0. With known false and provider '', the episode
                // condition fails for every row, which again gives an empty list.
                val _tmp: Int = if (known) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 12
                // episode is bound on every call; when known is false, the guard turns its
                // comparison off.
                _stmt.bindLong(_argIndex, episode.toLong())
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
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfAdult).toInt()
                    val _tmpAdult: Boolean
                    _tmpAdult = _tmp_1 != 0
                    _item =
                        ContentEntity(
                            _tmpGeneration,_tmpId,_tmpSourceId,_tmpProviderId,
                            _tmpCategoryId,_tmpName,_tmpSearchName,_tmpKind,
                            _tmpOrdinal,_tmpEncryptedPlayback,_tmpEpgId,_tmpDescription,
                            _tmpParentKey,_tmpSeason,_tmpEpisode,_tmpSeasonKey,
                            _tmpStalkerOrigin,_tmpAdult,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun seasonEpisodePage(
        generation: String,
        parent: String,
        seasonKey: String,
        season: Int,
        seasonId: String,
    ): List<ContentEntity> {
        // Same season matching as previousScopedEpisodes, but without the episode criterion and
        // without a limit. Every episode of the matched season or seasons is returned, and the SQL
        // sets no ORDER BY.
        val _sql: String = "SELECT e.* FROM contents e WHERE e.generation=? AND e.parentKey=? AND e.kind='EPISODE' AND ((?!='' AND e.seasonKey=?) OR (?>=0 AND e.season=?) OR (?!='' AND EXISTS(SELECT 1 FROM contents s WHERE s.generation=e.generation AND s.parentKey=e.parentKey AND s.kind='SEASON' AND s.season=e.season AND s.providerId=?)))"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Eight slots: generation, parent, then seasonKey, season and seasonId, each twice
                // with the guard first. A season of -1 disables only the number branch, so an
                // episode can still match by seasonKey or by a SEASON row's providerId.
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, parent)
                _argIndex = 3
                _stmt.bindText(_argIndex, seasonKey)
                _argIndex = 4
                _stmt.bindText(_argIndex, seasonKey)
                _argIndex = 5
                _stmt.bindLong(_argIndex, season.toLong())
                _argIndex = 6
                _stmt.bindLong(_argIndex, season.toLong())
                _argIndex = 7
                _stmt.bindText(_argIndex, seasonId)
                _argIndex = 8
                _stmt.bindText(_argIndex, seasonId)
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
                        ContentEntity(
                            _tmpGeneration,_tmpId,_tmpSourceId,_tmpProviderId,
                            _tmpCategoryId,_tmpName,_tmpSearchName,_tmpKind,
                            _tmpOrdinal,_tmpEncryptedPlayback,_tmpEpgId,_tmpDescription,
                            _tmpParentKey,_tmpSeason,_tmpEpisode,_tmpSeasonKey,
                            _tmpStalkerOrigin,_tmpAdult,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun hasEpisodeChild(
        generation: String,
        parent: String,
    ): Boolean {
        // True when the parent has at least one EPISODE child in the generation; SEASON children
        // alone do not count.
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM contents WHERE generation=? AND parentKey=? AND kind='EPISODE')"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, parent)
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

    override suspend fun kindCategories(
        input: String,
        kind: String,
    ): List<CategoryEntity> {
        // The one value named input is bound as the generation of both the categories and the
        // contents rows. Only categories of that generation that hold at least one root of the
        // given kind are returned, in ordinal order.
        val _sql: String = "SELECT * FROM categories WHERE generation=? AND id IN (SELECT categoryId FROM contents WHERE generation=? AND kind=? AND parentKey='') ORDER BY ordinal"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, input)
                _argIndex = 2
                _stmt.bindText(_argIndex, input)
                _argIndex = 3
                _stmt.bindText(_argIndex, kind)
                // Category rows map to five fields: generation, id, name, ordinal and adult.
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
                    _tmpAdult = _tmp != 0
                    _item =
                        CategoryEntity(
                            _tmpGeneration,_tmpId,_tmpName,_tmpOrdinal,
                            _tmpAdult,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun pendingSupportedTrees(generation: String): Boolean {
        // True when at least one root of the generation qualifies. A root qualifies if it has no
        // series_metadata row with this titleGeneration (m.state is then NULL through the LEFT
        // JOIN), or if its state is TITLES_COMPLETE, EPISODES_IN_PROGRESS or EPISODES_PARTIAL. A
        // root is skipped when its category has a feed whose module is 'STAGING:BLOCKED:' plus the
        // category id and whose error equals this generation.
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM contents c LEFT JOIN series_metadata m ON m.sourceId=c.sourceId AND m.seriesId=c.id AND m.titleGeneration=? WHERE c.generation=? AND c.parentKey='' AND NOT EXISTS(SELECT 1 FROM feeds f WHERE f.sourceId=c.sourceId AND f.module='STAGING:BLOCKED:' || c.categoryId AND f.error=?) AND (m.state IS NULL OR m.state IN ('TITLES_COMPLETE','EPISODES_IN_PROGRESS','EPISODES_PARTIAL')))"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // The one generation argument fills all three slots: the metadata's
                // titleGeneration, the contents' generation, and the blocking feed's error column,
                // which is compared against it as text.
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, generation)
                _argIndex = 3
                _stmt.bindText(_argIndex, generation)
                val _result: Boolean
                if (_stmt.step()) {
                    val _tmp: Int
                    // The EXISTS result, 0 or 1, becomes the Boolean answer.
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

    override suspend fun hasPreviousTitleOrigin(
        source: String,
        origin: String,
        legacyKind: String,
    ): Boolean {
        // Checks the source's roots in MOVIES and SERIES feed generations for a row whose
        // stalkerOrigin equals origin, or, when the row's stalkerOrigin is empty, whose kind
        // equals legacyKind. Passing origin '' therefore also matches every row with an empty
        // origin.
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM contents WHERE sourceId=? AND parentKey='' AND (stalkerOrigin=? OR (stalkerOrigin='' AND kind=?)) AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module IN ('MOVIES','SERIES')))"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, source)
                _argIndex = 2
                _stmt.bindText(_argIndex, origin)
                _argIndex = 3
                _stmt.bindText(_argIndex, legacyKind)
                _argIndex = 4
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

    override suspend fun conflictingTreeSeasons(generation: String): Int {
        // Counts pairs of parentKey and seasonKey whose rows carry more than one distinct season
        // number of 0 or more. For example, rows under key 'k' with seasons 1 and 2 count once,
        // while seasons 1 and 1 do not count. Rows with an empty key or a negative season are
        // ignored.
        val _sql: String = "SELECT count(*) FROM (SELECT seasonKey FROM contents WHERE generation=? AND seasonKey!='' AND season>=0 GROUP BY parentKey,seasonKey HAVING count(DISTINCT season)>1)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                val _result: Int
                if (_stmt.step()) {
                    // The outer count(*) always yields a single row, read here as an Int.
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

    override suspend fun duplicateTreeEpisodes(generation: String): Int {
        // Counts groups of episodes that share source, parent, seasonKey, providerId and episode
        // number and have more than one row. Three identical rows form one group and add 1, not 2.
        // Episodes with an empty providerId or seasonKey, or a negative episode, are left out.
        val _sql: String = "SELECT count(*) FROM (SELECT sourceId,parentKey,seasonKey,providerId,episode FROM contents WHERE generation=? AND kind='EPISODE' AND providerId!='' AND seasonKey!='' AND episode>=0 GROUP BY sourceId,parentKey,seasonKey,providerId,episode HAVING count(*)>1)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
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

    override suspend fun metadataSeasonGroups(generation: String): Int {
        // Counts distinct combinations of parentKey, season and seasonKey over SEASON and EPISODE
        // rows. A SEASON row and its episodes that share all three values count once.
        val _sql: String = "SELECT count(*) FROM (SELECT parentKey,season,seasonKey FROM contents WHERE generation=? AND kind IN ('SEASON','EPISODE') GROUP BY parentKey,season,seasonKey)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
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

  public override suspend fun activeSeasonGroups(source: String): Int {
    // Like metadataSeasonGroups, but over every generation referenced by the source's feeds whose
    // module starts with 'EPISODES:'. Generation is added to the grouping, so an identical
    // combination present in two generations counts twice. LIKE ignores case for ASCII letters in
    // SQLite, so lower-case prefixes match too.
    val _sql: String =
        "SELECT count(*) FROM (SELECT generation,parentKey,season,seasonKey FROM contents WHERE generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module LIKE 'EPISODES:%') AND kind IN ('SEASON','EPISODE') GROUP BY generation,parentKey,season,seasonKey)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Long
          // The count is read as a Long first and then narrowed to Int.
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

  public override suspend fun requestedAttemptSources(): List<String> {
    // Lists the source of every feed whose module is exactly 'STAGING:REQUEST'. There is no
    // DISTINCT, so a source appears once per such feed row.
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
    // Counts pairs of categoryId and providerId used by more than one root in the generation; two
    // roots sharing both values count as 1.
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
    // True when any root of the staging generation has a counterpart in the target generation with
    // the same source, providerId and categoryId. INDEXED BY makes SQLite use
    // index_contents_sourceId_providerId_kind for the existing side. Preparing the statement fails
    // if that index is missing or unusable, so renaming the index breaks this query.
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM contents AS page JOIN contents AS existing INDEXED BY index_contents_sourceId_providerId_kind ON existing.sourceId=page.sourceId AND existing.providerId=page.providerId AND existing.generation=? AND existing.categoryId=page.categoryId AND existing.parentKey='' WHERE page.generation=? AND page.parentKey='' LIMIT 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Slot order follows the SQL, not the signature: target fills the first '?'
        // (existing.generation) and staging the second (page.generation).
        _stmt.bindText(_argIndex, target)
        _argIndex = 2
        _stmt.bindText(_argIndex, staging)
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

  /**
   * Reads at most one row per source; null means no validator row is stored for it.
   */
  public override suspend fun m3uValidator(source: String): M3uValidatorEntity? {
    val _sql: String = "SELECT * FROM m3u_validators WHERE sourceId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        // Three columns are read here: sourceId, revision and encryptedMetadata.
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
    // The generation set is the union of the source's feed generations outside the STAGING: and
    // INPUT: modules, plus the generation and fallbackGeneration of its portal categories outside
    // IMPORT:. LIVE rows in that set are grouped by providerId. A pair is returned only when the
    // provider maps to exactly one id, so MIN(id) is that id. At most 4097 rows come back.
    val _sql: String =
        "SELECT providerId,MIN(id) AS id FROM contents WHERE sourceId=? AND kind='LIVE' AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%') GROUP BY providerId HAVING COUNT(DISTINCT id)=1 LIMIT 4097"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // source fills all four slots: the contents filter, the feeds branch and both
        // portal_categories branches of the UNION.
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
          // Both columns are read by position, providerId at 0 and the aggregated id at 1.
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
    // Over roots in the source's MOVIES and SERIES feed generations, rows are grouped by
    // providerId and categoryId. A group is kept only when it has one distinct id and at least one
    // MOVIE or SERIES row, so the CASE inside MIN never yields NULL for a returned row. At most
    // 4097 rows come back.
    val _sql: String =
        "SELECT providerId,categoryId,MIN(CASE WHEN kind IN ('MOVIE','SERIES') THEN id END) AS id FROM contents WHERE sourceId=? AND parentKey='' AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module IN ('MOVIES','SERIES')) GROUP BY providerId,categoryId HAVING COUNT(DISTINCT id)=1 AND SUM(CASE WHEN kind IN ('MOVIE','SERIES') THEN 1 ELSE 0 END)>0 LIMIT 4097"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        // Positional column reads: providerId at 0, categoryId at 1, id at 2.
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
    // Returns the first three roots of a category by ordinal, or fewer when the category holds
    // fewer.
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

  public override suspend fun globalCandidateRows(
    generation: String,
    category: String,
    provider: String,
  ): List<ContentEntity> {
    // Returns at most two roots of the category with the given providerId, enough to tell one
    // match from an ambiguous pair.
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

  /**
   * Root count for one category in one generation; an unknown category gives 0.
   */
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

  /**
   * Number of feed rows, across all sources and modules, whose generation is this one; 0 means no
   * feed references it.
   */
  public override suspend fun feedReferences(generation: String): Int {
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

  /**
   * Returns the number of matching category rows rather than a Boolean: 0 means absent, and any
   * positive value means present.
   */
  public override suspend fun categoryExists(generation: String, category: String): Int {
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

  public override suspend fun portalCategory(
    source: String,
    module: String,
    category: String,
  ): PortalCategoryEntity? {
    // Looks up one portal category by source, module and categoryId. It returns null when absent
    // and the first row otherwise.
    val _sql: String = "SELECT * FROM portal_categories WHERE sourceId=? AND module=? AND categoryId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, module)
        _argIndex = 3
        _stmt.bindText(_argIndex, category)
        // Fifteen columns map onto PortalCategoryEntity in constructor order; complete and
        // fallbackComplete are integers turned into Booleans.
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
        val _columnIndexOfFallbackGeneration: Int = getColumnIndexOrThrow(_stmt, "fallbackGeneration")
        val _columnIndexOfFallbackCount: Int = getColumnIndexOrThrow(_stmt, "fallbackCount")
        val _columnIndexOfFallbackComplete: Int = getColumnIndexOrThrow(_stmt, "fallbackComplete")
        val _result: PortalCategoryEntity?
        if (_stmt.step()) {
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
          // complete and fallbackComplete each use their own temporary, and any non-zero value
          // reads as true.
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
          _result = PortalCategoryEntity(_tmpSourceId,_tmpModule,_tmpCategoryId,_tmpRemoteId,_tmpGeneration,_tmpNextPage,_tmpReceived,_tmpTotal,_tmpComplete,_tmpLastDigest,_tmpError,_tmpRevision,_tmpFallbackGeneration,_tmpFallbackCount,_tmpFallbackComplete)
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
   * Observable form of portalCategory. It re-runs after any write to portal_categories, whichever
   * row the write touches, and emits null while the row is absent.
   */
  public override fun portalCategoryFlow(
    source: String,
    module: String,
    category: String,
  ): Flow<PortalCategoryEntity?> {
    val _sql: String = "SELECT * FROM portal_categories WHERE sourceId=? AND module=? AND categoryId=?"
    return createFlow(__db, false, arrayOf("portal_categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, module)
        _argIndex = 3
        _stmt.bindText(_argIndex, category)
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
        val _columnIndexOfFallbackGeneration: Int = getColumnIndexOrThrow(_stmt, "fallbackGeneration")
        val _columnIndexOfFallbackCount: Int = getColumnIndexOrThrow(_stmt, "fallbackCount")
        val _columnIndexOfFallbackComplete: Int = getColumnIndexOrThrow(_stmt, "fallbackComplete")
        val _result: PortalCategoryEntity?
        if (_stmt.step()) {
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
          _result = PortalCategoryEntity(_tmpSourceId,_tmpModule,_tmpCategoryId,_tmpRemoteId,_tmpGeneration,_tmpNextPage,_tmpReceived,_tmpTotal,_tmpComplete,_tmpLastDigest,_tmpError,_tmpRevision,_tmpFallbackGeneration,_tmpFallbackCount,_tmpFallbackComplete)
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
   * Counts pages in the generation with this digest; a non-zero result means a page with the same
   * digest is already stored for that generation.
   */
  public override suspend fun duplicatePortalPage(generation: String, digest: String): Int {
    val _sql: String = "SELECT count(*) FROM portal_pages WHERE generation=? AND digest=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, digest)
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
   * Re-emits the source's portal categories after any portal_categories change, leaving out
   * modules that start with 'IMPORT:'. LIKE matches that prefix without regard to ASCII case.
   */
  public override fun portalCategoriesFlow(source: String): Flow<List<PortalCategoryEntity>> {
    val _sql: String = "SELECT * FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%'"
    return createFlow(__db, false, arrayOf("portal_categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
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
        val _columnIndexOfFallbackGeneration: Int = getColumnIndexOrThrow(_stmt, "fallbackGeneration")
        val _columnIndexOfFallbackCount: Int = getColumnIndexOrThrow(_stmt, "fallbackCount")
        val _columnIndexOfFallbackComplete: Int = getColumnIndexOrThrow(_stmt, "fallbackComplete")
        val _result: MutableList<PortalCategoryEntity> = mutableListOf()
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
          _item = PortalCategoryEntity(_tmpSourceId,_tmpModule,_tmpCategoryId,_tmpRemoteId,_tmpGeneration,_tmpNextPage,_tmpReceived,_tmpTotal,_tmpComplete,_tmpLastDigest,_tmpError,_tmpRevision,_tmpFallbackGeneration,_tmpFallbackCount,_tmpFallbackComplete)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike portalCategoriesFlow, this snapshot keeps IMPORT: modules: every row of the source is
   * returned.
   */
  public override suspend fun portalCategories(source: String): List<PortalCategoryEntity> {
    val _sql: String = "SELECT * FROM portal_categories WHERE sourceId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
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
        val _columnIndexOfFallbackGeneration: Int = getColumnIndexOrThrow(_stmt, "fallbackGeneration")
        val _columnIndexOfFallbackCount: Int = getColumnIndexOrThrow(_stmt, "fallbackCount")
        val _columnIndexOfFallbackComplete: Int = getColumnIndexOrThrow(_stmt, "fallbackComplete")
        val _result: MutableList<PortalCategoryEntity> = mutableListOf()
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
          _item = PortalCategoryEntity(_tmpSourceId,_tmpModule,_tmpCategoryId,_tmpRemoteId,_tmpGeneration,_tmpNextPage,_tmpReceived,_tmpTotal,_tmpComplete,_tmpLastDigest,_tmpError,_tmpRevision,_tmpFallbackGeneration,_tmpFallbackCount,_tmpFallbackComplete)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun portalModuleCategories(source: String, module: String):
      List<PortalCategoryEntity> {
    // Rows for one source and module, in whatever order SQLite returns them, since the SQL sets no
    // ORDER BY.
    val _sql: String = "SELECT * FROM portal_categories WHERE sourceId=? AND module=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, module)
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

  /**
   * Only category ids whose complete column equals 1 are returned; the list is empty when none
   * qualify.
   */
  override suspend fun completedPortalCategoryIds(source: String, module: String): List<String> {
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
    // Aggregates one module of one source into a single row. categories is the row count,
    // completed counts complete=1, and received sums received. expected sums total, unless any
    // category has a negative total, in which case it is -1. For example, totals 10 and 20 give
    // 30, while totals 10 and -1 give -1. With no rows, all four values are 0.
    val _sql: String =
        "SELECT COUNT(*) AS categories, COALESCE(SUM(CASE WHEN complete=1 THEN 1 ELSE 0 END),0) AS completed, COALESCE(SUM(received),0) AS received, CASE WHEN SUM(CASE WHEN total<0 THEN 1 ELSE 0 END)>0 THEN -1 ELSE COALESCE(SUM(total),0) END AS expected FROM portal_categories WHERE sourceId=? AND module=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, module)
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
          // The four values go into PortalProgressRow in SELECT order: categories, completed,
          // received, expected.
          _result =
              PortalProgressRow(_tmpCategories,_tmpCompleted,_tmpReceived,_tmpExpected)
        } else {
          // With no row to map, the call throws IllegalStateException.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <pt.liga.iptv.persistence.PortalProgressRow>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the clearedAt value of the source's diagnostic row and re-runs after any
   * diagnostic_clears write. It emits null when no row exists or the column is NULL, and only the
   * first row counts if several match.
   */
  override fun diagnosticClearedAt(source: String): Flow<Long?> {
    val _sql: String = "SELECT clearedAt FROM diagnostic_clears WHERE sourceId=?"
    return createFlow(__db, false, arrayOf("diagnostic_clears")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        val _result: Long?
        if (_stmt.step()) {
          // isNull is checked first, so a NULL column becomes a null Long instead of a number.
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
    // Returns a row only when exactly one distinct id exists for this source, provider and kind
    // across the visible generation set: published feeds outside STAGING: and INPUT:, plus portal
    // category generations and fallbacks outside IMPORT:. The correlated count repeats that same
    // set, so an ambiguous provider gives null even when matching rows exist.
    val _sql: String =
        "SELECT * FROM contents WHERE sourceId=? AND providerId=? AND kind=? AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%') AND (SELECT count(DISTINCT d.id) FROM contents d WHERE d.sourceId=? AND d.providerId=? AND d.kind=? AND d.generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%'))=1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Twelve slots in SQL order. Source, provider and kind come first for the outer row, then
        // source for its three generation lookups. The same pattern repeats for the counting
        // subquery.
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

  /**
   * Pages a category's roots in ordinal order. With hideAdult false, the third argument is 0 and
   * the whole filter passes. With hideAdult true, a root is kept only if it is not adult itself,
   * its category is not adult in its own generation or in any generation of the source's LIVE,
   * MOVIES or SERIES feeds, and its parent row, if one is found, is not adult and has no adult
   * category.
   */
  override
      fun categoryContents(generation: String, category: String, hideAdult: Boolean): PagingSource<Int,
      ContentEntity> {
    // INDEXED BY forces index_contents_generation_categoryId_ordinal. SQLite refuses to prepare
    // the statement if that index does not exist or cannot be used, so the index and this query
    // must be renamed together.
    val _sql: String =
        "SELECT * FROM contents INDEXED BY index_contents_generation_categoryId_ordinal WHERE generation=? AND categoryId=? AND parentKey='' AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY ordinal"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, category)
        _argIndex = 3
        // hideAdult is bound as 1 or 0 into the '?=0' guard.
        val _tmp: Long = if (hideAdult) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp)
    }
    // Each page runs the limited query and maps its rows to ContentEntity
    return object : LimitOffsetPagingSource<ContentEntity>(_rawQuery, __db, "contents", "categories",
        "feeds") {
      /**
       * convertRows runs for each page on its own read-only connection, so every page reads the
       * tables as they stand when that page loads.
       */
      override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<ContentEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // The binding function re-applies generation, category and hideAdult. It must run before
        // the statement is stepped; otherwise the slots would hold NULL and no row would match.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          // Column names are resolved on each page's statement, so the eighteen names must stay
          // present in the wrapped query's result.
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

  override
      fun rootContents(generation: String, hideAdult: Boolean): PagingSource<Int, ContentEntity> {
    // Same adult filter and paging as categoryContents, but over every root of the generation,
    // with no INDEXED BY and only two slots: generation and hideAdult.
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey='' AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY ordinal"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        val _tmp: Long = if (hideAdult) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp)
    }
    // Each page runs the limited query and maps its rows to ContentEntity
    return object : LimitOffsetPagingSource<ContentEntity>(_rawQuery, __db, "contents", "categories",
        "feeds") {
      override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<ContentEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // Binding runs before the try block on each page's freshly prepared statement.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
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

  // Room-generated implementation of LigaDao.
  // Among others, holds the queries that read sync attempts, sources and feeds, either as flows
  // or as one-off suspending results.
  public override fun attempts(source: String): Flow<List<SyncAttemptEntity>> {
    // Returns the last five attempts of a source by startedAt, newest first, and re-emits after
    // any sync_attempts change.
    val _sql: String = "SELECT * FROM sync_attempts WHERE sourceId=? ORDER BY startedAt DESC LIMIT 5"
    return createFlow(__db, false, arrayOf("sync_attempts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfVersionCode: Int = getColumnIndexOrThrow(_stmt, "versionCode")
        val _columnIndexOfBuildId: Int = getColumnIndexOrThrow(_stmt, "buildId")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _result: MutableList<SyncAttemptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncAttemptEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpVersionCode: Int
          _tmpVersionCode = _stmt.getLong(_columnIndexOfVersionCode).toInt()
          val _tmpBuildId: String
          _tmpBuildId = _stmt.getText(_columnIndexOfBuildId)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          // SyncAttemptEntity is built positionally from nine columns, in constructor order.
          _item = SyncAttemptEntity(_tmpId,_tmpSourceId,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpPhase,_tmpVersionCode,_tmpBuildId,_tmpDetails)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun attemptsAcrossSources(): Flow<List<SyncAttemptEntity>> {
    // Returns the newest hundred attempts across all sources and re-emits on any sync_attempts
    // change.
    val _sql: String = "SELECT * FROM sync_attempts ORDER BY startedAt DESC LIMIT 100"
    return createFlow(__db, false, arrayOf("sync_attempts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfVersionCode: Int = getColumnIndexOrThrow(_stmt, "versionCode")
        val _columnIndexOfBuildId: Int = getColumnIndexOrThrow(_stmt, "buildId")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _result: MutableList<SyncAttemptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncAttemptEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpVersionCode: Int
          _tmpVersionCode = _stmt.getLong(_columnIndexOfVersionCode).toInt()
          val _tmpBuildId: String
          _tmpBuildId = _stmt.getText(_columnIndexOfBuildId)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          _item = SyncAttemptEntity(_tmpId,_tmpSourceId,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpPhase,_tmpVersionCode,_tmpBuildId,_tmpDetails)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-time read of the same five rows that attempts streams, for callers that need a value
   * instead of a Flow.
   */
  public override suspend fun attemptSnapshot(source: String): List<SyncAttemptEntity> {
    val _sql: String = "SELECT * FROM sync_attempts WHERE sourceId=? ORDER BY startedAt DESC LIMIT 5"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfVersionCode: Int = getColumnIndexOrThrow(_stmt, "versionCode")
        val _columnIndexOfBuildId: Int = getColumnIndexOrThrow(_stmt, "buildId")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _result: MutableList<SyncAttemptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncAttemptEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpVersionCode: Int
          _tmpVersionCode = _stmt.getLong(_columnIndexOfVersionCode).toInt()
          val _tmpBuildId: String
          _tmpBuildId = _stmt.getText(_columnIndexOfBuildId)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          _item = SyncAttemptEntity(_tmpId,_tmpSourceId,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpPhase,_tmpVersionCode,_tmpBuildId,_tmpDetails)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun sources(): Flow<List<SourceEntity>> {
    // Every source ordered by ordinal; the Flow re-emits after any change to sources.
    val _sql: String = "SELECT * FROM sources ORDER BY ordinal"
    return createFlow(__db, false, arrayOf("sources")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfEncryptedConfig: Int = getColumnIndexOrThrow(_stmt, "encryptedConfig")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfConfigurationRevision: Int = getColumnIndexOrThrow(_stmt, "configurationRevision")
        val _result: MutableList<SourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SourceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpEncryptedConfig: String
          _tmpEncryptedConfig = _stmt.getText(_columnIndexOfEncryptedConfig)
          val _tmpOrdinal: Long
          // ordinal is kept as a Long here, unlike the Int ordinals of contents and categories.
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpConfigurationRevision: String
          _tmpConfigurationRevision = _stmt.getText(_columnIndexOfConfigurationRevision)
          _item = SourceEntity(_tmpId,_tmpName,_tmpProtocol,_tmpEncryptedConfig,_tmpOrdinal,_tmpConfigurationRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-time list of all sources in ordinal order.
   */
  public override suspend fun sourceSnapshot(): List<SourceEntity> {
    val _sql: String = "SELECT * FROM sources ORDER BY ordinal"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfEncryptedConfig: Int = getColumnIndexOrThrow(_stmt, "encryptedConfig")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfConfigurationRevision: Int = getColumnIndexOrThrow(_stmt, "configurationRevision")
        val _result: MutableList<SourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SourceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpEncryptedConfig: String
          _tmpEncryptedConfig = _stmt.getText(_columnIndexOfEncryptedConfig)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpConfigurationRevision: String
          _tmpConfigurationRevision = _stmt.getText(_columnIndexOfConfigurationRevision)
          _item = SourceEntity(_tmpId,_tmpName,_tmpProtocol,_tmpEncryptedConfig,_tmpOrdinal,_tmpConfigurationRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one source by id; null when there is none.
   */
  public override suspend fun source(id: String): SourceEntity? {
    val _sql: String = "SELECT * FROM sources WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfEncryptedConfig: Int = getColumnIndexOrThrow(_stmt, "encryptedConfig")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfConfigurationRevision: Int = getColumnIndexOrThrow(_stmt, "configurationRevision")
        val _result: SourceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpEncryptedConfig: String
          _tmpEncryptedConfig = _stmt.getText(_columnIndexOfEncryptedConfig)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpConfigurationRevision: String
          _tmpConfigurationRevision = _stmt.getText(_columnIndexOfConfigurationRevision)
          _result = SourceEntity(_tmpId,_tmpName,_tmpProtocol,_tmpEncryptedConfig,_tmpOrdinal,_tmpConfigurationRevision)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun feeds(source: String): Flow<List<FeedEntity>> {
    // Only the four main modules are returned, ordered by module name as text, which gives EPG,
    // LIVE, MOVIES, SERIES. Modules with a prefix such as STAGING: or EPISODES: are excluded.
    val _sql: String = "SELECT * FROM feeds WHERE sourceId=? AND module IN ('LIVE','MOVIES','SERIES','EPG') ORDER BY module"
    return createFlow(__db, false, arrayOf("feeds")) { _connection ->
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
          // FeedEntity is built positionally from six columns.
          _item = FeedEntity(_tmpSourceId,_tmpModule,_tmpGeneration,_tmpUpdatedAt,_tmpItemCount,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun publishedSourceFeeds(): Flow<List<FeedEntity>> {
    // The INNER JOIN keeps only feeds whose source row exists, sorted by source ordinal and then
    // by module. The Flow watches both feeds and sources, so reordering sources also re-emits.
    val _sql: String = "SELECT f.* FROM feeds f INNER JOIN sources s ON s.id=f.sourceId WHERE f.module IN ('LIVE','MOVIES','SERIES','EPG') ORDER BY s.ordinal, f.module"
    return createFlow(__db, false, arrayOf("feeds", "sources")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  /**
   * Exact match on source and module; null when absent.
   */
  public override suspend fun feed(source: String, module: String): FeedEntity? {
    val _sql: String = "SELECT * FROM feeds WHERE sourceId=? AND module=?"
    return performSuspending(__db, true, false) { _connection ->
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

  /**
   * Flow form of feed; it re-runs after any feeds write and emits null while no row matches.
   */
  public override fun feedFlow(source: String, module: String): Flow<FeedEntity?> {
    val _sql: String = "SELECT * FROM feeds WHERE sourceId=? AND module=?"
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

  /**
   * Same four modules as feeds(source), but as a one-time list with no ORDER BY.
   */
  public override suspend fun moduleFeeds(source: String): List<FeedEntity> {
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
    // Returns the EPG feeds of every other source that have a non-empty generation, in source
    // ordinal order; the caller's own source is excluded by f.sourceId!=?.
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
    // True when the source has any feed whose module starts with 'STAGING:', or when its protocol
    // is 'STALKER' and it has none of the LIVE, MOVIES or SERIES feeds. For example, a STALKER
    // source with only an EPG feed returns true.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM feeds WHERE sourceId=? AND module LIKE 'STAGING:%') OR (EXISTS(SELECT 1 FROM sources WHERE id=? AND protocol='STALKER') AND NOT EXISTS(SELECT 1 FROM feeds WHERE sourceId=? AND module IN ('LIVE','MOVIES','SERIES')))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // source fills all three slots.
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        _argIndex = 3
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

  public override suspend fun epgGenerationUsedByAnotherSource(generation: String, source: String): Boolean {
    // True when an EPG feed of a different source points at this generation.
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
    // With hideAdult, a category is listed only if it is not adult itself and either has no roots
    // in the generation or has at least one non-adult root. A category whose roots are all adult
    // is hidden, while an empty one stays. Without hideAdult, every category of the generation is
    // listed by ordinal.
    val _sql: String =
        "SELECT * FROM categories WHERE generation=? AND (?=0 OR (adult=0 AND (NOT EXISTS (SELECT 1 FROM contents c WHERE c.generation=? AND c.categoryId=categories.id AND c.parentKey='') OR EXISTS (SELECT 1 FROM contents c WHERE c.generation=? AND c.categoryId=categories.id AND c.parentKey='' AND c.adult=0)))) ORDER BY ordinal"
    // Slots: generation, hideAdult as 1 or 0, then generation twice more for the two contents
    // subqueries.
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
    // The raw query, this DAO, the database and the table names categories and contents go to
    // CategoriesPagingSource.
    return CategoriesPagingSource(_rawQuery, this, __db, "categories", "contents")
  }

  public override fun contents(
    generation: String,
    category: String,
    query: String,
    hideAdult: Boolean,
  ): PagingSource<Int, ContentEntity> {
    // category '' lists roots of every category, and query '' skips the name filter; otherwise
    // searchName must contain query. The query is inserted into LIKE unchanged, so % and _ act as
    // wildcards unless the caller escapes them with a backslash, the declared ESCAPE character.
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey='' AND (?='' OR categoryId=?) AND (?='' OR searchName LIKE '%' || ? || '%' ESCAPE '\\') AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY ordinal"
    // category and query are each bound twice, once for the empty-string guard and once for the
    // comparison.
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
    // Searches every generation visible for the source, excluding SEASON rows. A row is dropped
    // when the same id also exists in another generation that belongs to a portal category, which
    // leaves the portal copy. It is also dropped when its category has a complete portal category
    // whose non-empty generation differs from the row's. Results are ordered by kind as text, then
    // by ordinal.
    val _sql: String =
        "SELECT * FROM contents WHERE sourceId=? AND kind!='SEASON' AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%') AND NOT EXISTS (SELECT 1 FROM contents n WHERE n.sourceId=? AND n.id=contents.id AND n.generation!=contents.generation AND n.generation IN (SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%')) AND NOT EXISTS (SELECT 1 FROM portal_categories p WHERE p.sourceId=? AND p.module NOT LIKE 'IMPORT:%' AND p.categoryId=contents.categoryId AND p.complete=1 AND p.generation!=contents.generation AND p.generation!='') AND (?='' OR searchName LIKE '%' || ? || '%' ESCAPE '\\') AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY kind, ordinal"
    // Slots 1 to 8 all take source, 9 and 10 take query, and 11 takes hideAdult; an empty query
    // matches every row.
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
    return SearchPagingSource(_rawQuery, this, __db, "contents", "feeds", "portal_categories",
        "categories")
  }

  /**
   * Joins contents with activity on source and content id and applies the same visibility rules as
   * search. The history branch needs lastPlayed above 0 and breaks ties by ordinal. With
   * favourites, the first sort key is the constant 0, so rows sort by ordinal alone.
   */
  override fun activityContents(
    source: String,
    favourites: Boolean,
    hideAdult: Boolean,
  ): PagingSource<Int, ContentEntity> {
    // favourites=true lists favourite items; otherwise recently played items, newest first
    val _sql: String =
        "SELECT c.* FROM contents c JOIN activity a ON c.sourceId=a.sourceId AND c.id=a.contentId WHERE c.sourceId=? AND c.kind!='SEASON' AND c.generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%') AND NOT EXISTS (SELECT 1 FROM contents n WHERE n.sourceId=? AND n.id=c.id AND n.generation!=c.generation AND n.generation IN (SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%')) AND NOT EXISTS (SELECT 1 FROM portal_categories p WHERE p.sourceId=? AND p.module NOT LIKE 'IMPORT:%' AND p.categoryId=c.categoryId AND p.complete=1 AND p.generation!=c.generation AND p.generation!='') AND ((?=1 AND a.favourite=1) OR (?=0 AND a.lastPlayed>0)) AND (?=0 OR (c.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=c.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=c.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=c.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=c.parentKey AND ap.sourceId=c.sourceId AND (ap.generation=c.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=c.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY CASE WHEN ?=0 THEN a.lastPlayed ELSE 0 END DESC, c.ordinal"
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
      // favourites fills slots 9, 10 and 12 and hideAdult fills slot 11, matching the order of '?'
      // in the SQL.
      val _tmp: Int = if (favourites) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 10
      val _tmp_1: Int = if (favourites) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _argIndex = 11
      val _tmp_2: Int = if (hideAdult) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_2.toLong())
      _argIndex = 12
      val _tmp_3: Int = if (favourites) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_3.toLong())
    }
    return ActivityContentsPagingSource(_rawQuery, this, __db, "contents", "activity",
        "feeds", "portal_categories", "categories")
  }

  override suspend fun recentByKind(
    source: String,
    kind: String,
    limit: Int,
    hideAdult: Boolean,
  ): List<ContentEntity> {
    // Recently played rows of one kind for the source, newest lastPlayed first, under the same
    // visibility and adult rules as activityContents. Passing kind 'SEASON' returns nothing, and a
    // negative limit means no limit in SQLite.
    val _sql: String =
        "SELECT c.* FROM contents c JOIN activity a ON c.sourceId=a.sourceId AND c.id=a.contentId WHERE c.sourceId=? AND c.kind=? AND c.kind!='SEASON' AND c.generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module NOT LIKE 'STAGING:%' AND module NOT LIKE 'INPUT:%' UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%') AND NOT EXISTS (SELECT 1 FROM contents n WHERE n.sourceId=? AND n.id=c.id AND n.generation!=c.generation AND n.generation IN (SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT LIKE 'IMPORT:%')) AND NOT EXISTS (SELECT 1 FROM portal_categories p WHERE p.sourceId=? AND p.module NOT LIKE 'IMPORT:%' AND p.categoryId=c.categoryId AND p.complete=1 AND p.generation!=c.generation AND p.generation!='') AND a.lastPlayed>0 AND (?=0 OR (c.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=c.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=c.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=c.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=c.parentKey AND ap.sourceId=c.sourceId AND (ap.generation=c.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=c.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY a.lastPlayed DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        // kind fills slot 2, between the first and the remaining source slots; hideAdult is slot
        // 10 and limit slot 11.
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
        _argIndex = 11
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
          _tmpAdult = _tmp_1 != 0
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

  override fun seasons(
    generation: String,
    parent: String,
    hideAdult: Boolean,
  ): PagingSource<Int, SeasonRow> {
    // Groups a parent's children by season and seasonKey. name is the highest SEASON row name, or
    // '' when the group has no SEASON row, because the other rows contribute '' and '' never
    // exceeds a real name. The adult filter removes rows before grouping, so a group whose rows
    // are all filtered out disappears.
    val _sql: String =
        "SELECT season, seasonKey, MAX(CASE WHEN kind='SEASON' THEN name ELSE '' END) AS name FROM contents WHERE generation=? AND parentKey=? AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) GROUP BY season,seasonKey ORDER BY CASE WHEN SUM(CASE WHEN kind='SEASON' THEN 1 ELSE 0 END)>0 THEN MIN(CASE WHEN kind='SEASON' THEN ordinal ELSE 2147483647 END) WHEN MAX(CASE WHEN stalkerOrigin IN ('vod','series') THEN 1 ELSE 0 END)>0 THEN MIN(ordinal) ELSE CASE WHEN season=0 THEN 2147483647 ELSE season END END"
    // Ordering works in three tiers. A group with SEASON rows sorts by its lowest SEASON ordinal.
    // Otherwise, a group containing a 'vod' or 'series' stalkerOrigin sorts by its lowest ordinal.
    // Otherwise the group sorts by season number, with season 0 moved to the end through
    // 2147483647. For example, plain groups with seasons 0, 1 and 2 come out as 1, 2, 0.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, generation)
      _argIndex = 2
      _stmt.bindText(_argIndex, parent)
      _argIndex = 3
      val _tmp: Int = if (hideAdult) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
    }
    return SeasonsPagingSource(_rawQuery, this, __db, "contents", "categories", "feeds")
  }

  override fun episodes(
    generation: String,
    parent: String,
    season: Int,
    natural: Boolean,
    seasonKey: String,
    hideAdult: Boolean,
  ): PagingSource<Int, ContentEntity> {
    // season -1 drops the season filter and seasonKey '' drops the key filter. With natural true,
    // episodes sort by season with season 0 last, then by episode with episode 0 last, then by
    // ordinal. For example, s1e2, s1e0 and s1e1 come out as s1e1, s1e2, s1e0. With natural false,
    // every CASE is 0 and only ordinal decides.
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey=? AND kind='EPISODE' AND (?=-1 OR season=?) AND (?='' OR seasonKey=?) AND (?=0 OR (contents.adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1) AND NOT EXISTS (SELECT 1 FROM contents ap LEFT JOIN categories ag ON ag.generation=ap.generation AND ag.id=ap.categoryId WHERE ap.id=contents.parentKey AND ap.sourceId=contents.sourceId AND (ap.generation=contents.generation OR ap.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('MOVIES','SERIES'))) AND (ap.adult=1 OR ag.adult=1)))) ORDER BY CASE WHEN ?=1 AND season=0 THEN 1 ELSE 0 END, CASE WHEN ?=1 THEN season ELSE 0 END, CASE WHEN ?=1 AND episode=0 THEN 1 ELSE 0 END, CASE WHEN ?=1 THEN episode ELSE 0 END, ordinal"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, generation)
      _argIndex = 2
      _stmt.bindText(_argIndex, parent)
      _argIndex = 3
      // season and seasonKey are each bound twice, guard first and comparison second; natural is
      // bound four times, once per ORDER BY CASE.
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
    return EpisodesPagingSource(_rawQuery, this, __db, "contents", "categories", "feeds")
  }

  public override suspend fun nextEpisode(
    generation: String,
    parent: String,
    season: Int,
    episode: Int,
    ordinal: Int,
    hideAdult: Boolean,
  ): ContentEntity? {
    // Returns the first episode after the given season, episode and ordinal, compared in that
    // order. From (1, 3, 10) it accepts season 2 or later, season 1 with episode 4 or later, or
    // season 1 episode 3 with ordinal above 10. Only the row's own adult flag is checked here, not
    // its category or parent.
    val _sql: String =
        "SELECT * FROM contents WHERE generation=? AND parentKey=? AND kind='EPISODE' AND (?=0 OR adult=0) AND (season>? OR (season=? AND (episode>? OR (episode=? AND ordinal>?)))) ORDER BY season,episode,ordinal LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, parent)
        _argIndex = 3
        // hideAdult is slot 3, ahead of the numbers; season and episode are each bound twice.
        val _tmp: Int = if (hideAdult) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, season.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, season.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, episode.toLong())
        _argIndex = 7
        _stmt.bindLong(_argIndex, episode.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, ordinal.toLong())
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
          _tmp_1 = _stmt.getLong(_columnIndexOfAdult).toInt()
          val _tmpAdult: Boolean
          _tmpAdult = _tmp_1 != 0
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

  /**
   * All activity rows ordered by source and content id, capped at 100001 rows.
   */
  public override suspend fun activitySnapshotForBackup(): List<ActivityEntity> {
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
          // favourite is read as an integer, and any non-zero value becomes true.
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
   * Reads the activity row for one source and content; null when absent.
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
   * Emits the number of activity rows for the source and re-runs after any activity write. An
   * update that only changes an existing row leaves the count the same, so the value changes only
   * when rows are added or removed.
   */
  public override fun activityVersion(source: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM activity WHERE sourceId=?"
    return createFlow(__db, false, arrayOf("activity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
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
   * Returns programmes still running or upcoming at now (endsAt after now), earliest start first,
   * up to limit. One that ends exactly at now is excluded.
   */
  public override suspend fun guide(
    generation: String,
    channel: String,
    now: Long,
    limit: Int,
  ): List<ProgrammeEntity> {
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
        // now is a Long and is bound without conversion; limit is widened from Int.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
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
          // ProgrammeEntity takes six values positionally, in SELECT * column order mapped by name
          // above.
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

  /**
   * Returns programmes overlapping the closed window from fromMs to untilMs. With 100 to 200, a
   * programme running 50 to 100 and one running 200 to 300 are both included, because both bounds
   * are inclusive.
   */
  public override suspend fun guideWindow(
    generation: String,
    channel: String,
    fromMs: Long,
    untilMs: Long,
    limit: Int,
  ): List<ProgrammeEntity> {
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

  /**
   * live is the generation of the LIVE contents and generation is that of the programmes. Counts
   * distinct LIVE channels whose epgId equals some programme's channelId.
   */
  public override suspend fun epgChannelsById(live: String, generation: String): Int {
    val _sql: String =
        "SELECT COUNT(DISTINCT c.id) FROM contents c JOIN programmes p ON p.generation=? AND p.channelId=c.epgId WHERE c.generation=? AND c.kind='LIVE'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The first '?' in the SQL is p.generation, so generation is bound first and live second.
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
   * Same as epgChannelsById, but matches the channel name against channelId.
   */
  public override suspend fun epgChannelsByName(live: String, generation: String): Int {
    val _sql: String =
        "SELECT COUNT(DISTINCT c.id) FROM contents c JOIN programmes p ON p.generation=? AND p.channelId=c.name WHERE c.generation=? AND c.kind='LIVE'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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
   * Counts LIVE rows with a non-empty epgId for which no programme's channelId equals their epgId,
   * providerId or name. COUNT(*) counts rows, not distinct ids.
   */
  public override suspend fun epgChannelsUnmatched(live: String, generation: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM contents c WHERE c.generation=? AND c.kind='LIVE' AND c.epgId!='' AND NOT EXISTS(SELECT 1 FROM programmes p WHERE p.generation=? AND p.channelId IN (c.epgId,c.providerId,c.name))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Here the first '?' is c.generation, so live is bound first, the reverse of the two
        // methods above.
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

  /**
   * Returns the programme on air at now: started at or before now and ending after it. At a
   * boundary, the one starting at now wins over the one ending at now. LIMIT 1 takes the first row
   * if several overlap.
   */
  public override suspend fun currentProgramme(
    generation: String,
    channel: String,
    now: Long,
  ): ProgrammeEntity? {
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

    /**
     * Returns the earliest programme starting strictly after now; one starting exactly at now
     * counts as current instead.
     */
    public override suspend fun nextProgramme(
        generation: String,
        channel: String,
        now: Long,
    ): ProgrammeEntity? {
        val _sql: String = "SELECT * FROM programmes WHERE generation=? AND channelId=? AND startsAt>? ORDER BY startsAt LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, channel)
                _argIndex = 3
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

    /**
     * Returns the next LIVE root after ordinal. When hideAdult is set, it skips adult channels and
     * channels in an adult category; the parent check used by the paging queries is not part of
     * this filter. Returns null at the end of the list.
     */
    public override suspend fun next(
        generation: String,
        ordinal: Int,
        hideAdult: Boolean,
    ): ContentEntity? {
        val _sql: String = "SELECT * FROM contents WHERE generation=? AND parentKey='' AND kind='LIVE' AND ordinal>? AND (?=0 OR (adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1))) ORDER BY ordinal LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindLong(_argIndex, ordinal.toLong())
                _argIndex = 3
                val _tmp: Int = if (hideAdult) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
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
                val _columnIndexOfStalkerOrigin: Int = getColumnIndexOrThrow(_stmt,
                		"stalkerOrigin")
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
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfAdult).toInt()
                    _tmpAdult = _tmp_1 != 0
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

    /**
     * Mirror of next: ORDER BY ordinal DESC returns the highest ordinal below the given one, and
     * null at the start of the list.
     */
    public override suspend fun previous(
        generation: String,
        ordinal: Int,
        hideAdult: Boolean,
    ): ContentEntity? {
        val _sql: String = "SELECT * FROM contents WHERE generation=? AND parentKey='' AND kind='LIVE' AND ordinal<? AND (?=0 OR (adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1))) ORDER BY ordinal DESC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindLong(_argIndex, ordinal.toLong())
                _argIndex = 3
                val _tmp: Int = if (hideAdult) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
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
                val _columnIndexOfStalkerOrigin: Int = getColumnIndexOrThrow(_stmt,
                		"stalkerOrigin")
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
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfAdult).toInt()
                    _tmpAdult = _tmp_1 != 0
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

    /**
     * Next free ordinal under a parent: one past the highest, or 0 when the parent has no
     * children. Ordinals 0 to 9 give 10.
     */
    public override suspend fun treeMaxOrdinal(generation: String, parent: String): Int {
        val _sql: String = "SELECT COALESCE(MAX(ordinal),-1)+1 FROM contents WHERE generation=? AND parentKey=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, parent)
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
     * Lists generation names found in contents, categories or portal_pages that no feed and no
     * portal category row gives as its generation. Empty generation values in feeds and
     * portal_categories are ignored. UNION removes duplicates across the three tables.
     */
    public override suspend fun orphanedGenerations(): List<String> {
        val _sql: String = "SELECT DISTINCT generation FROM contents WHERE generation NOT IN (SELECT generation FROM feeds WHERE generation!='') AND generation NOT IN (SELECT generation FROM portal_categories WHERE generation!='') UNION SELECT DISTINCT generation FROM categories WHERE generation NOT IN (SELECT generation FROM feeds WHERE generation!='') AND generation NOT IN (SELECT generation FROM portal_categories WHERE generation!='') UNION SELECT DISTINCT generation FROM portal_pages WHERE generation NOT IN (SELECT generation FROM feeds WHERE generation!='') AND generation NOT IN (SELECT generation FROM portal_categories WHERE generation!='')"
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

    /**
     * Subset of orphaned generations that exist only in portal_pages: unreferenced by feeds and
     * portal categories, and absent from contents and categories.
     */
    public override suspend fun orphanedPageOnlyGenerations(): List<String> {
        val _sql: String = "SELECT DISTINCT generation FROM portal_pages WHERE generation NOT IN (SELECT generation FROM feeds WHERE generation!='') AND generation NOT IN (SELECT generation FROM portal_categories WHERE generation!='') AND generation NOT IN (SELECT DISTINCT generation FROM contents) AND generation NOT IN (SELECT DISTINCT generation FROM categories)"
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

    /**
     * Lists generations the source refers to through LIVE, MOVIES or SERIES feeds, feeds whose
     * module starts with EPISODES: or INPUT:, and portal category generations and fallbacks
     * outside IMPORT:. GLOB is case-sensitive and uses * as its wildcard, so only upper-case
     * prefixes match, unlike the LIKE patterns elsewhere.
     */
    public override suspend fun syncGenerationReferences(source: String): List<String> {
        val _sql: String = "SELECT generation FROM feeds WHERE sourceId=? AND (module IN ('LIVE','MOVIES','SERIES') OR module GLOB 'EPISODES:*' OR module GLOB 'INPUT:*') UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT GLOB 'IMPORT:*' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT GLOB 'IMPORT:*'"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, source)
                _argIndex = 2
                _stmt.bindText(_argIndex, source)
                _argIndex = 3
                _stmt.bindText(_argIndex, source)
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

    /**
     * All feeds of the source, every module included, with no ORDER BY.
     */
    public override suspend fun sourceFeeds(source: String): List<FeedEntity> {
        val _sql: String = "SELECT * FROM feeds WHERE sourceId=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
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
                    _item =
                        FeedEntity(_tmpSourceId,_tmpModule,_tmpGeneration,_tmpUpdatedAt,_tmpItemCount,_tmpError)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Number of category rows in the generation; 0 when there are none.
     */
    public override suspend fun categoryCount(generation: String): Int {
        val _sql: String = "SELECT count(*) FROM categories WHERE generation=?"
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

  // Room-generated query methods that count rows, page through feeds, contents and
  // categories, and read category names.
  public override suspend fun count(generation: String): Int {
    // Counts every row of the generation, roots and children alike.
    val _sql: String = "SELECT count(*) FROM contents WHERE generation=?"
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
   * Counts only EPISODE rows of the generation.
   */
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

  /**
   * Counts only SEASON rows of the generation.
   */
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
   * Counts rows of the given kind across all generations of the source's EPISODES: feeds. kind is
   * bound first because its '?' comes first.
   */
  public override suspend fun activeMetadataCount(source: String, kind: String): Int {
    val _sql: String = "SELECT count(*) FROM contents WHERE kind=? AND generation IN (SELECT generation FROM feeds WHERE sourceId=? AND module LIKE 'EPISODES:%')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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

  public override suspend fun feedPage(
    source: String,
    prefix: String,
    after: String,
  ): List<FeedEntity> {
    // Keyset page of feeds whose module begins with prefix and sorts after after, 60 at a time.
    // Start with after '' and pass the last module returned to get the next page. prefix is used
    // as a LIKE pattern, so % or _ in it are wildcards and ASCII letter case is ignored.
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

  /**
   * Number of programme rows in the generation.
   */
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
   * Selects only id and encryptedPlayback for one kind, paged with LIMIT and OFFSET; the SQL sets
   * no ORDER BY.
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
        // Both columns are read by position, matching the two-column SELECT.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfEncryptedPlayback: Int = 1
        val _result: MutableList<PlaybackVerificationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaybackVerificationRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEncryptedPlayback: String
          _tmpEncryptedPlayback = _stmt.getText(_columnIndexOfEncryptedPlayback)
          // Each row becomes a PlaybackVerificationRow of id and encryptedPlayback.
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
   * Every category of the generation, ordered by ordinal.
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
   * Returns up to limit other roots of the same category and kind, in ordinal order, leaving out
   * the row whose id equals exclude.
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
   * Returns null when no category matches or when its name is NULL.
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
   * Unlike rootPage, this page includes children as well as roots, ordered by ordinal across the
   * whole generation.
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

    /**
     * Keyset page of EPISODE rows by id: it returns rows with id greater than afterId, up to
     * limit. Start with '' and pass the last id returned to continue.
     */
    override suspend fun playbackVerificationPage(generation: String, afterId: String, limit: Int): List<PlaybackVerificationRow> {
        val _sql: String = "SELECT id,encryptedPlayback FROM contents WHERE generation=? AND kind='EPISODE' AND id>? ORDER BY id LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, afterId)
                _argIndex = 3
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = 0
                val _columnIndexOfEncryptedPlayback: Int = 1
                val _result: MutableList<PlaybackVerificationRow> = mutableListOf()
                while (_stmt.step()) {
                    val _tmpId: String = _stmt.getText(_columnIndexOfId)
                    val _tmpEncryptedPlayback: String = _stmt.getText(_columnIndexOfEncryptedPlayback)
                    val _item = PlaybackVerificationRow(_tmpId, _tmpEncryptedPlayback)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Moves every EPISODES_IN_PROGRESS row, across all sources, to EPISODES_PARTIAL with a fixed
     * error text, in one write transaction. Rows in other states are left as they are.
     */
    override suspend fun interruptSeriesMetadata() {
        val _sql: String = "UPDATE series_metadata SET state='EPISODES_PARTIAL',error='Importação de metadados interrompida.' WHERE state='EPISODES_IN_PROGRESS'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // A single step runs the UPDATE to completion; a statement that returns no rows
                // needs no loop.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every series_metadata row of the source in one write transaction.
     */
    override suspend fun deleteSeriesMetadata(source: String) {
        val _sql: String = "DELETE FROM series_metadata WHERE sourceId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                _stmt.bindText(_argIndex, source)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    // A series becomes adult only when all of its episodes are adult.
    override suspend fun markConfirmedAdultM3uSeries(generation: String) {
        // The update needs at least one adult episode, so a series with no episodes stays
        // unchanged. The generation fills all three slots, for the series and for both episode
        // subqueries. Only roots currently at adult=0 are updated.
        val _sql: String = "UPDATE contents SET adult=1 WHERE generation=? AND kind='SERIES' AND parentKey='' AND adult=0 AND EXISTS (SELECT 1 FROM contents e WHERE e.generation=? AND e.parentKey=contents.id AND e.kind='EPISODE' AND e.adult=1) AND NOT EXISTS (SELECT 1 FROM contents e WHERE e.generation=? AND e.parentKey=contents.id AND e.kind='EPISODE' AND e.adult=0)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, generation)
                _argIndex = 3
                _stmt.bindText(_argIndex, generation)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Copies roots of one kind from input into target, shifting each ordinal by offset (ordinal 5
     * with offset 100 becomes 105), and skips ids already present in target. INSERT without a
     * column list fills columns by position, so this SELECT must list them in the table's column
     * order.
     */
    override suspend fun copyKind(input: String, target: String, kind: String, offset: Int) {
        val _sql: String = "INSERT INTO contents SELECT ?,id,sourceId,providerId,categoryId,name,searchName,kind,ordinal+?,encryptedPlayback,epgId,description,parentKey,season,episode,seasonKey,stalkerOrigin,adult FROM contents WHERE generation=? AND kind=? AND parentKey='' AND id NOT IN (SELECT id FROM contents WHERE generation=?)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Slots follow the SQL: target and offset in the SELECT list, then input, kind,
                // and target again for the NOT IN check.
                _stmt.bindText(_argIndex, target)
                _argIndex = 2
                _stmt.bindLong(_argIndex, offset.toLong())
                _argIndex = 3
                _stmt.bindText(_argIndex, input)
                _argIndex = 4
                _stmt.bindText(_argIndex, kind)
                _argIndex = 5
                _stmt.bindText(_argIndex, target)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Copies every direct child of parent from input to target with unchanged ordinals. Nothing
     * checks for existing rows, so a row that breaks a table constraint makes the plain INSERT
     * fail and the transaction roll back.
     */
    override suspend fun copyTree(input: String, target: String, parent: String) {
        val _sql: String = "INSERT INTO contents SELECT ?,id,sourceId,providerId,categoryId,name,searchName,kind,ordinal,encryptedPlayback,epgId,description,parentKey,season,episode,seasonKey,stalkerOrigin,adult FROM contents WHERE generation=? AND parentKey=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, target)
                _argIndex = 2
                _stmt.bindText(_argIndex, input)
                _argIndex = 3
                _stmt.bindText(_argIndex, parent)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    // Rows with season -2 take the lowest known season sharing their parent and seasonKey.
    override suspend fun confirmProvidedSeasonNumbers(generation: String) {
        // For example, rows sharing a parent and seasonKey 'a' with seasons -2, 3 and 5 turn the
        // -2 into 3. The EXISTS guard leaves -2 in place when no sibling has a season of 0 or
        // more, since the MIN subquery would otherwise set NULL.
        val _sql: String = "UPDATE contents SET season=(SELECT MIN(k.season) FROM contents k WHERE k.generation=contents.generation AND k.parentKey=contents.parentKey AND k.seasonKey=contents.seasonKey AND k.season>=0) WHERE generation=? AND season=-2 AND seasonKey!='' AND EXISTS(SELECT 1 FROM contents k WHERE k.generation=contents.generation AND k.parentKey=contents.parentKey AND k.seasonKey=contents.seasonKey AND k.season>=0)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                _stmt.bindText(_argIndex, generation)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the one feed of this source and module; no match deletes nothing.
     */
    override suspend fun deleteFeed(source: String, module: String) {
        val _sql: String = "DELETE FROM feeds WHERE sourceId=? AND module=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, source)
                _argIndex = 2
                _stmt.bindText(_argIndex, module)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every portal category row of this source and module.
     */
    override suspend fun deletePortalModule(source: String, module: String) {
        val _sql: String = "DELETE FROM portal_categories WHERE sourceId=? AND module=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, source)
                _argIndex = 2
                _stmt.bindText(_argIndex, module)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Copies every row of the staging generation, roots and children, into target with ordinals
     * shifted by offset. The staging rows stay where they are.
     */
    override suspend fun copyIntegralCategory(staging: String, target: String, offset: Int) {
        val _sql: String = "INSERT INTO contents SELECT ?,id,sourceId,providerId,categoryId,name,searchName,kind,ordinal+?,encryptedPlayback,epgId,description,parentKey,season,episode,seasonKey,stalkerOrigin,adult FROM contents WHERE generation=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, target)
                _argIndex = 2
                _stmt.bindLong(_argIndex, offset.toLong())
                _argIndex = 3
                _stmt.bindText(_argIndex, staging)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Moves the staging rows instead of copying them: their generation becomes target and their
     * ordinals grow by offset. The result is the number of rows this UPDATE changed, so 250
     * staging rows return 250 and an empty staging generation returns 0.
     */
    override suspend fun moveIntegralCategory(staging: String, target: String, offset: Int): Int {
        val _sql: String = "UPDATE contents SET generation=?, ordinal=ordinal+? WHERE generation=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, target)
                _argIndex = 2
                _stmt.bindLong(_argIndex, offset.toLong())
                _argIndex = 3
                _stmt.bindText(_argIndex, staging)
                // The count is read on the same connection right after the step, before anything
                // else runs, so it reflects this UPDATE.
                _stmt.step()
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the validator row of the source, if there is one.
     */
    override suspend fun deleteM3uValidator(source: String) {
        val _sql: String = "DELETE FROM m3u_validators WHERE sourceId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                _stmt.bindText(_argIndex, source)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every page row of the generation.
     */
    override suspend fun deletePortalPages(generation: String) {
        val _sql: String = "DELETE FROM portal_pages WHERE generation=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                _stmt.bindText(_argIndex, generation)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes pages whose generation is neither a generation nor a fallbackGeneration of any
     * portal category, across all sources.
     */
    override suspend fun cleanOrphanPortalPages() {
        val _sql: String = "DELETE FROM portal_pages WHERE generation NOT IN (SELECT generation FROM portal_categories UNION SELECT fallbackGeneration FROM portal_categories)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Copies a single category's rows, roots and children, from staging to target with unchanged
     * ordinals.
     */
    override suspend fun commitGlobalCategory(staging: String, target: String, category: String) {
        val _sql: String = "INSERT INTO contents SELECT ?,id,sourceId,providerId,categoryId,name,searchName,kind,ordinal,encryptedPlayback,epgId,description,parentKey,season,episode,seasonKey,stalkerOrigin,adult FROM contents WHERE generation=? AND categoryId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, target)
                _argIndex = 2
                _stmt.bindText(_argIndex, staging)
                _argIndex = 3
                _stmt.bindText(_argIndex, category)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every portal category of the source, across all modules.
     */
    override suspend fun deletePortalCategories(source: String) {
        val _sql: String = "DELETE FROM portal_categories WHERE sourceId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                _stmt.bindText(_argIndex, source)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the source's diagnostic rows.
     */
    override suspend fun deleteDiagnosticClear(source: String) {
        val _sql: String = "DELETE FROM diagnostic_clears WHERE sourceId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                _stmt.bindText(_argIndex, source)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    // Keeps only the five most recently started attempts of the source.
    override suspend fun pruneAttempts(source: String) {
        // source fills both slots, once for the rows to delete and once for the subquery that
        // picks the newest five. A source with five or fewer attempts loses nothing.
        val _sql: String = "DELETE FROM sync_attempts WHERE sourceId=? AND id NOT IN (SELECT id FROM sync_attempts WHERE sourceId=? ORDER BY startedAt DESC LIMIT 5)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, source)
                _argIndex = 2
                _stmt.bindText(_argIndex, source)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Marks every RUNNING attempt, across all sources, as INTERRUPTED and sets its finishedAt to
     * now.
     */
    override suspend fun interruptAttempts(now: Long) {
        val _sql: String = "UPDATE sync_attempts SET status='INTERRUPTED', finishedAt=? WHERE status='RUNNING'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, now)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes all attempts of the source.
     */
    override suspend fun deleteAttempts(source: String) {
        val _sql: String = "DELETE FROM sync_attempts WHERE sourceId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                _stmt.bindText(_argIndex, source)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes contents rows whose generation is not listed by any feed, portal category or portal
     * category fallback.
     */
    override suspend fun cleanOrphanContents() {
        val _sql: String = "DELETE FROM contents WHERE generation NOT IN (SELECT generation FROM feeds UNION SELECT generation FROM portal_categories UNION SELECT fallbackGeneration FROM portal_categories)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Applies the same reference rule as cleanOrphanContents to categories.
     */
    override suspend fun cleanOrphanCategories() {
        val _sql: String = "DELETE FROM categories WHERE generation NOT IN (SELECT generation FROM feeds UNION SELECT generation FROM portal_categories UNION SELECT fallbackGeneration FROM portal_categories)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

  // The DAO's clear, delete and update operations, each run through Room's suspending database
  // helper, plus the companion object.
  public override suspend fun cleanOrphanProgrammes(): Unit {
    // Programmes count as referenced only through feeds; portal category generations are not
    // consulted here.
    val _sql: String = "DELETE FROM programmes WHERE generation NOT IN (SELECT generation FROM feeds)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the whole table unconditionally. Each restoreClear method runs in its own transaction,
   * so calling several in a row is not atomic as a group: a failure part-way leaves the earlier
   * tables already empty.
   */
  public override suspend fun restoreClearProgrammes() {
    val _sql: String = "DELETE FROM programmes"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties contents for every source and generation.
   */
  public override suspend fun restoreClearContents() {
    val _sql: String = "DELETE FROM contents"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties categories for every generation.
   */
  public override suspend fun restoreClearCategories() {
    val _sql: String = "DELETE FROM categories"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties portal_pages.
   */
  public override suspend fun restoreClearPortalPages() {
    val _sql: String = "DELETE FROM portal_pages"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties portal_categories for every source and module.
   */
  public override suspend fun restoreClearPortalCategories() {
    val _sql: String = "DELETE FROM portal_categories"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties feeds. Generations referenced only by feeds become unreferenced, which matters to the
   * clean methods above.
   */
  public override suspend fun restoreClearFeeds() {
    val _sql: String = "DELETE FROM feeds"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties sync_attempts, including RUNNING ones.
   */
  public override suspend fun restoreClearAttempts() {
    val _sql: String = "DELETE FROM sync_attempts"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties series_metadata for every source.
   */
  public override suspend fun restoreClearSeriesMetadata() {
    val _sql: String = "DELETE FROM series_metadata"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties m3u_validators.
   */
  public override suspend fun restoreClearM3uValidators() {
    val _sql: String = "DELETE FROM m3u_validators"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties diagnostic_clears.
   */
  public override suspend fun restoreClearDiagnostics() {
    val _sql: String = "DELETE FROM diagnostic_clears"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties activity, favourites and play history alike.
   */
  public override suspend fun restoreClearActivity() {
    val _sql: String = "DELETE FROM activity"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties sources; rows in other tables are not touched by this call.
   */
  public override suspend fun restoreClearSources() {
    val _sql: String = "DELETE FROM sources"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  // Copies programmes of the previous generation that ended between cutoff and now into the
  // target generation.
  public override suspend fun carryElapsedEpg(
    previous: String,
    target: String,
    cutoff: Long,
    now: Long,
  ) {
    // INSERT OR IGNORE skips rows that would violate a constraint in target, such as rows already
    // copied, instead of failing. With cutoff 1000 and now 5000, a programme ending at 3000 is
    // copied and one ending at 6000 is not. Both bounds are inclusive, and rows whose startsAt is
    // not below endsAt are skipped.
    val _sql: String =
        "INSERT OR IGNORE INTO programmes (generation,channelId,startsAt,endsAt,title,description) SELECT ?,channelId,startsAt,endsAt,title,description FROM programmes WHERE generation=? AND endsAt>=? AND endsAt<=? AND startsAt<endsAt"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // target goes into the SELECT list first, then previous, cutoff and now in WHERE order.
        _stmt.bindText(_argIndex, target)
        _argIndex = 2
        _stmt.bindText(_argIndex, previous)
        _argIndex = 3
        _stmt.bindLong(_argIndex, cutoff)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the direct children of parent; the parent row itself and any row with a different
   * parentKey are untouched.
   */
  public override suspend fun deleteTreeRows(generation: String, parent: String) {
    val _sql: String = "DELETE FROM contents WHERE generation=? AND parentKey=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, parent)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteUnconfirmedSeasonRows(
    generation: String,
    source: String,
    parent: String,
  ) {
    // Keeps a SEASON or EPISODE child only if the source has a feed whose module is
    // 'STAGING:SEASONS:' followed by the parent, a colon and the child's seasonKey. For parent
    // 'p1' and seasonKey 's2', that module is 'STAGING:SEASONS:p1:s2'. Children of other kinds are
    // kept.
    val _sql: String =
        "DELETE FROM contents WHERE generation=? AND parentKey=? AND kind IN ('SEASON','EPISODE') AND NOT EXISTS (SELECT 1 FROM feeds f WHERE f.sourceId=? AND f.module='STAGING:SEASONS:'||?||':'||contents.seasonKey)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // parent fills slots 2 and 4, once for the rows and once inside the module name.
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, parent)
        _argIndex = 3
        _stmt.bindText(_argIndex, source)
        _argIndex = 4
        _stmt.bindText(_argIndex, parent)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every contents row of the generation, roots and children.
   */
  public override suspend fun deleteContents(generation: String) {
    val _sql: String = "DELETE FROM contents WHERE generation=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every category of the generation.
   */
  public override suspend fun deleteCategories(generation: String) {
    val _sql: String = "DELETE FROM categories WHERE generation=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every programme of the generation.
   */
  public override suspend fun deleteProgrammes(generation: String) {
    val _sql: String = "DELETE FROM programmes WHERE generation=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the sources row; feeds, activity and attempts have their own delete methods.
   */
  public override suspend fun deleteSource(source: String) {
    val _sql: String = "DELETE FROM sources WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every feed of the source, across all modules.
   */
  public override suspend fun deleteFeeds(source: String) {
    val _sql: String = "DELETE FROM feeds WHERE sourceId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every activity row of the source.
   */
  public override suspend fun deleteActivities(source: String) {
    val _sql: String = "DELETE FROM activity WHERE sourceId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces encryptedPlayback for one id in one generation; no matching row changes nothing and
   * raises no error. playback is bound first because SET comes before WHERE.
   */
  public override suspend fun updatePlayback(
    generation: String,
    id: String,
    playback: String,
  ) {
    val _sql: String = "UPDATE contents SET encryptedPlayback=? WHERE generation=? AND id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, playback)
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room asks the DAO for the type converters it requires; this list is empty, so none are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
