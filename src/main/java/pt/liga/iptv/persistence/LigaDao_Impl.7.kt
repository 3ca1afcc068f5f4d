package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room-generated implementation of LigaDao.
 * Among others, holds the queries that read sync attempts, sources and feeds, either as flows
 * or as one-off suspending results.
 */
@Suppress("UNCHECKED_CAST")
public class LigaDao_Impl(
  private val __db: RoomDatabase,
) : LigaDao {
  public override fun attempts(source: String): Flow<List<SyncAttemptEntity>> {
    // Returns at most the five newest attempts for this source. Rows with equal startedAt come
    // back in no guaranteed order, so which one is cut at the limit can vary.
    val _sql: String = "SELECT * FROM sync_attempts WHERE sourceId=? ORDER BY startedAt DESC LIMIT 5"
    // The flow re-queries whenever sync_attempts is invalidated, including changes to other
    // sources' rows, and emits the full list again each time.
    return createFlow(__db, false, arrayOf("sync_attempts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite bind indices start at 1, not 0.
        _stmt.bindText(_argIndex, source)
        // Column positions are looked up by name once, before the row loop. If the table lacks one
        // of these columns, the call throws, so a schema change that drops or renames a column
        // fails here rather than reading the wrong value.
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
          // The column is read as a 64-bit value and narrowed. Anything outside the Int range
          // keeps only its low 32 bits; for example, 4294967297 becomes 1.
          _tmpVersionCode = _stmt.getLong(_columnIndexOfVersionCode).toInt()
          val _tmpBuildId: String
          _tmpBuildId = _stmt.getText(_columnIndexOfBuildId)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          // Arguments are positional, so their order must match the SyncAttemptEntity constructor.
          // Swapping two adjacent String fields would still compile but mix up the values.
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
    // The limit of 100 applies across all sources together, so one source with many recent
    // attempts can push every other source's attempts out of the list.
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
   * Gives the same query and limit as attempts(), returned once instead of as a flow.
   */
  public override suspend fun attemptSnapshot(source: String): List<SyncAttemptEntity> {
    val _sql: String = "SELECT * FROM sync_attempts WHERE sourceId=? ORDER BY startedAt DESC LIMIT 5"
    // The arguments ask for a read-only connection and no transaction, so this is a one-off read
    // that is not observed. Later writes are not reflected in the returned list.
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
    // Sources come back in ordinal order. Sources sharing an ordinal have no guaranteed relative
    // order.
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
   * Gives the same rows and order as sources(), read once on a read-only connection with no
   * transaction.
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
   * Returns null when no row matches the id.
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
    // Only these four module values are returned; rows with any other module stay hidden even when
    // they exist. ORDER BY module is a text sort, so the order is EPG, LIVE, MOVIES, SERIES rather
    // than the order written in the IN list.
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
          // Item counts above the Int range wrap around in the same way as other narrowed columns.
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

  public override fun publishedSourceFeeds(): Flow<List<FeedEntity>> {
    // The inner join drops any feed whose sourceId has no matching sources row. Rows are grouped
    // by source ordinal, then by module name.
    val _sql: String = "SELECT f.* FROM feeds f INNER JOIN sources s ON s.id=f.sourceId WHERE f.module IN ('LIVE','MOVIES','SERIES','EPG') ORDER BY s.ordinal, f.module"
    // Observing both tables makes the join re-run when a source is added, removed or reordered,
    // not only when feed rows change. Dropping "sources" from this list would leave the list stale
    // after reordering.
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

}
