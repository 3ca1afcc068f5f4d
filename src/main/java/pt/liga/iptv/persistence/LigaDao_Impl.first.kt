package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_WITH_TYPE_PARAMETERS_WARNING")
class LigaDao_Impl(
  __db: RoomDatabase,
) : LigaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSeriesMetadataEntity: EntityInsertAdapter<SeriesMetadataEntity>

  private val __insertAdapterOfM3uValidatorEntity: EntityInsertAdapter<M3uValidatorEntity>

  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity>

  private val __insertAdapterOfPortalPageEntity: EntityInsertAdapter<PortalPageEntity>

  private val __insertAdapterOfPortalCategoryEntity: EntityInsertAdapter<PortalCategoryEntity>

  private val __insertAdapterOfDiagnosticClearEntity: EntityInsertAdapter<DiagnosticClearEntity>

  private val __insertAdapterOfSyncAttemptEntity: EntityInsertAdapter<SyncAttemptEntity>

  private val __insertAdapterOfSourceEntity: EntityInsertAdapter<SourceEntity>

  private val __insertAdapterOfFeedEntity: EntityInsertAdapter<FeedEntity>

  private val __insertAdapterOfContentEntity: EntityInsertAdapter<ContentEntity>

  private val __insertAdapterOfProgrammeEntity: EntityInsertAdapter<ProgrammeEntity>

  private val __insertAdapterOfActivityEntity: EntityInsertAdapter<ActivityEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfSeriesMetadataEntity = object : EntityInsertAdapter<SeriesMetadataEntity>() {
      // REPLACE means a row that clashes with an existing one on its primary key or a unique index
      // is deleted and the new row is inserted in its place. Every column is overwritten, so a
      // caller must pass the full row, not only the changed fields.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `series_metadata` (`sourceId`,`seriesId`,`titleGeneration`,`revision`,`state`,`generation`,`episodes`,`seasons`,`playable`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SeriesMetadataEntity) {
        // Bind indexes are 1-based and follow the column list in the query above. Reordering one
        // without the other stores values in the wrong columns without any error.
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.seriesId)
        statement.bindText(3, entity.titleGeneration)
        statement.bindText(4, entity.revision)
        statement.bindText(5, entity.state)
        statement.bindText(6, entity.generation)
        statement.bindLong(7, entity.episodes.toLong())
        statement.bindLong(8, entity.seasons.toLong())
        statement.bindLong(9, entity.playable.toLong())
        statement.bindText(10, entity.error)
      }
    }
    this.__insertAdapterOfM3uValidatorEntity = object : EntityInsertAdapter<M3uValidatorEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `m3u_validators` (`sourceId`,`etag`,`lastModified`,`updatedAtMillis`,`expectedSize`,`generation`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: M3uValidatorEntity) {
        statement.bindText(1, entity.sourceId)
        // A null field binds SQL NULL rather than text, so etag and lastModified are stored as
        // NULL when absent.
        val _tmpEtag: String? = entity.etag
        if (_tmpEtag == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpEtag)
        }
        val _tmpLastModified: String? = entity.lastModified
        if (_tmpLastModified == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLastModified)
        }
        statement.bindLong(4, entity.updatedAtMillis)
        // The Int is widened to Long for binding. SQLite integers are 64-bit, so nothing is lost.
        statement.bindLong(5, entity.expectedSize.toLong())
        statement.bindText(6, entity.generation)
      }
    }
    this.__insertAdapterOfCategoryEntity = object : EntityInsertAdapter<CategoryEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `categories` (`id`,`sourceId`,`contentType`,`title`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sourceId)
        statement.bindText(3, entity.contentType)
        statement.bindText(4, entity.title)
      }
    }
    this.__insertAdapterOfPortalPageEntity = object : EntityInsertAdapter<PortalPageEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `portal_pages` (`sourceId`,`scope`,`generation`,`cursor`,`pageIndex`,`complete`,`total`,`pages`,`error`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PortalPageEntity) {
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.scope)
        statement.bindText(3, entity.generation)
        statement.bindText(4, entity.cursor)
        statement.bindLong(5, entity.pageIndex.toLong())
        // SQLite has no boolean type, so flags are stored as INTEGER 1 for true and 0 for false.
        val _tmp: Int = if (entity.complete) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmpTotal: Int? = entity.total
        if (_tmpTotal == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpTotal.toLong())
        }
        val _tmpPages: Int? = entity.pages
        if (_tmpPages == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpPages.toLong())
        }
        statement.bindText(9, entity.error)
      }
    }
    this.__insertAdapterOfPortalCategoryEntity = object : EntityInsertAdapter<PortalCategoryEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `portal_categories` (`sourceId`,`contentType`,`generation`,`title`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PortalCategoryEntity) {
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.contentType)
        statement.bindText(3, entity.generation)
        statement.bindText(4, entity.title)
      }
    }
    this.__insertAdapterOfDiagnosticClearEntity = object : EntityInsertAdapter<DiagnosticClearEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `diagnostic_clears` (`id`,`sourceId`,`installationId`,`category`,`sourceIdentity`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DiagnosticClearEntity) {
        statement.bindText(1, entity.id)
        val _tmpSourceId: String? = entity.sourceId
        if (_tmpSourceId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpSourceId)
        }
        statement.bindText(3, entity.installationId)
        statement.bindText(4, entity.category)
        statement.bindText(5, entity.sourceIdentity)
      }
    }
    this.__insertAdapterOfSyncAttemptEntity = object : EntityInsertAdapter<SyncAttemptEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_attempts` (`id`,`sourceId`,`status`,`startedAtMillis`,`finishedAtMillis`,`message`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncAttemptEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sourceId)
        statement.bindText(3, entity.status)
        statement.bindLong(4, entity.startedAtMillis)
        // finishedAtMillis stays NULL until the attempt has a finish time. Saving the same id
        // again replaces the whole row, status and message included.
        val _tmpFinishedAtMillis: Long? = entity.finishedAtMillis
        if (_tmpFinishedAtMillis == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpFinishedAtMillis)
        }
        statement.bindText(6, entity.message)
      }
    }
    this.__insertAdapterOfSourceEntity = object : EntityInsertAdapter<SourceEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sources` (`id`,`kind`,`displayName`,`endpointFingerprint`,`activeGeneration`,`candidateGeneration`,`readModelVersion`,`updatedAtMillis`,`requiresCredentialRestore`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.displayName)
        statement.bindText(4, entity.endpointFingerprint)
        statement.bindText(5, entity.activeGeneration)
        // A missing candidate generation binds NULL. Because of REPLACE, saving a source without
        // one clears any candidate stored before.
        val _tmpCandidateGeneration: String? = entity.candidateGeneration
        if (_tmpCandidateGeneration == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCandidateGeneration)
        }
        statement.bindLong(7, entity.readModelVersion.toLong())
        statement.bindLong(8, entity.updatedAtMillis)
        val _tmp: Int = if (entity.requiresCredentialRestore) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
    this.__insertAdapterOfFeedEntity = object : EntityInsertAdapter<FeedEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `feeds` (`id`,`sourceId`,`generation`,`revision`,`contentType`,`title`,`cursor`,`loadedPages`,`complete`,`loadedAtMillis`,`isLive`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FeedEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sourceId)
        statement.bindText(3, entity.generation)
        statement.bindText(4, entity.revision)
        statement.bindText(5, entity.contentType)
        statement.bindText(6, entity.title)
        statement.bindText(7, entity.cursor)
        statement.bindLong(8, entity.loadedPages.toLong())
        val _tmp: Int = if (entity.complete) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.loadedAtMillis)
        val _tmp_1: Int = if (entity.isLive) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfContentEntity = object : EntityInsertAdapter<ContentEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `contents` (`sourceId`,`generation`,`id`,`feedId`,`contentType`,`title`,`normalizedTitle`,`isReplay`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContentEntity) {
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.generation)
        statement.bindText(3, entity.id)
        statement.bindText(4, entity.feedId)
        statement.bindText(5, entity.contentType)
        statement.bindText(6, entity.title)
        statement.bindText(7, entity.normalizedTitle)
        val _tmp: Int = if (entity.isReplay) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
    this.__insertAdapterOfProgrammeEntity = object : EntityInsertAdapter<ProgrammeEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `programmes` (`sourceId`,`generation`,`contentId`,`startMillis`,`endMillis`,`nowTitle`,`nextTitle`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProgrammeEntity) {
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.generation)
        statement.bindText(3, entity.contentId)
        // Start, end and both titles may each be NULL on their own. A programme row can carry a
        // title with no times, or times with no titles.
        val _tmpStartMillis: Long? = entity.startMillis
        if (_tmpStartMillis == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpStartMillis)
        }
        val _tmpEndMillis: Long? = entity.endMillis
        if (_tmpEndMillis == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndMillis)
        }
        val _tmpNowTitle: String? = entity.nowTitle
        if (_tmpNowTitle == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNowTitle)
        }
        val _tmpNextTitle: String? = entity.nextTitle
        if (_tmpNextTitle == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpNextTitle)
        }
      }
    }
    this.__insertAdapterOfActivityEntity = object : EntityInsertAdapter<ActivityEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `activity` (`id`,`sourceId`,`generation`,`categoryId`,`contentId`,`sortOrder`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ActivityEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sourceId)
        statement.bindText(3, entity.generation)
        statement.bindText(4, entity.categoryId)
        statement.bindText(5, entity.contentId)
        statement.bindLong(6, entity.sortOrder.toLong())
      }
    }
  }

  /**
   * Every write runs on a writable connection inside a transaction. An exception from binding or
   * from a constraint rolls back the whole call, so a list insert stores every row or none.
   */
  public override suspend fun saveSeriesMetadata(row: SeriesMetadataEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSeriesMetadataEntity.insert(_connection, row)
  }

  public override suspend fun saveM3uValidator(row: M3uValidatorEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfM3uValidatorEntity.insert(_connection, row)
  }

  public override suspend fun insertM3uCategories(rows: List<CategoryEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfCategoryEntity.insertAndReturnIdsList(_connection, rows)
    _result
  }

  public override suspend fun savePortalPage(page: PortalPageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPortalPageEntity.insert(_connection, page)
  }

  public override suspend fun savePortalCategory(row: PortalCategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPortalCategoryEntity.insert(_connection, row)
  }

  /**
   * This uses the same adapter as savePortalCategory. The whole list is written in a single
   * transaction.
   */
  public override suspend fun savePortalCategories(rows: List<PortalCategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPortalCategoryEntity.insert(_connection, rows)
  }

  public override suspend fun saveDiagnosticClear(row: DiagnosticClearEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDiagnosticClearEntity.insert(_connection, row)
  }

  public override suspend fun saveAttempt(attempt: SyncAttemptEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncAttemptEntity.insert(_connection, attempt)
  }

  /**
   * This writes to the same table as insertM3uCategories but discards the rowids.
   */
  public override suspend fun insertCategories(categories: List<CategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, categories)
  }

  public override suspend fun saveSource(source: SourceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceEntity.insert(_connection, source)
  }

  public override suspend fun saveFeed(feed: FeedEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFeedEntity.insert(_connection, feed)
  }

  public override suspend fun insertCategory(category: CategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, category)
  }

  public override suspend fun insertContents(items: List<ContentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContentEntity.insert(_connection, items)
  }

  public override suspend fun insertProgrammes(items: List<ProgrammeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProgrammeEntity.insert(_connection, items)
  }

  public override suspend fun saveActivity(activity: ActivityEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityEntity.insert(_connection, activity)
  }

  public override suspend fun runningAttemptSources(): List<String> {
    // The literal 'RUNNING' must match the status text that callers of saveAttempt store. DISTINCT
    // collapses several running attempts of one source into one entry. With no running attempt the
    // result is an empty list.
    val _sql: String = "SELECT DISTINCT sourceId FROM sync_attempts WHERE status='RUNNING'"
    // Reads ask for a read-only connection and open no transaction.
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
        // Closing in finally releases the statement even when binding or stepping throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun contentExists(generation: String, id: String): Boolean {
    // EXISTS always yields exactly one row holding 0 or 1. The else branch is a fallback that
    // reports false.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM contents WHERE generation=? AND id=?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // An EXISTS result is 0 or 1, so narrowing to Int cannot lose anything.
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

  public override suspend fun sourceHasActivity(source: String): Boolean {
    // Any activity row for the source counts, whatever its generation.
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

  public override suspend fun seriesMetadata(source: String, series: String): SeriesMetadataEntity? {
    val _sql: String = "SELECT * FROM series_metadata WHERE sourceId=? AND seriesId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, series)
        // With SELECT * the column order comes from the table, so each index is looked up by name.
        // A renamed or dropped column throws here, before any row is read.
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
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun seriesMetadataFlow(source: String, series: String): Flow<SeriesMetadataEntity?> {
    val _sql: String = "SELECT * FROM series_metadata WHERE sourceId=? AND seriesId=?"
    // The flow watches the whole series_metadata table. Any write to it, for any source or series,
    // reruns this query and may emit an unchanged value again. It emits null while no matching row
    // exists.
    return createFlow(__db, false, arrayOf("series_metadata")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, series)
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
        // This hands the value to the flow. It does not return from seriesMetadataFlow itself.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every entity field binds directly as TEXT or INTEGER.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
