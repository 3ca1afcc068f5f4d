package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Implements LigaDao over Room. Every method prepares its own statement on a connection Room
 * supplies and closes it before returning.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER", "CAST_NEVER_SUCCEEDS")
class LigaDao_Impl(
  __db: RoomDatabase,
) : LigaDao {
  /**
   * The only state held. All queries go through this database's connections.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Single lookup by the full sourceId, module and categoryId key. Returns null when no row
   * matches.
   */
  public override suspend fun portalCategory(
    source: String,
    module: String,
    category: String,
  ): PortalCategoryEntity? {
    val _sql: String = "SELECT * FROM portal_categories WHERE sourceId=? AND module=? AND categoryId=?"
    // Runs on a read-only connection without opening a transaction. Each call therefore sees its
    // own snapshot, and two calls are not consistent with each other.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Bind positions are 1-based and follow the order of the ? placeholders: source, module,
      // then category.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, module)
        _argIndex = 3
        _stmt.bindText(_argIndex, category)
        // Looked up by name against SELECT *, so adding or reordering columns is harmless.
        // Renaming or removing one of these columns makes every call throw here, before any row is
        // read.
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
          // Converting Long to Int truncates values outside the Int range. For example, 4294967297
          // (2^32 + 1) becomes 1.
          _tmpNextPage = _stmt.getLong(_columnIndexOfNextPage).toInt()
          val _tmpReceived: Int
          _tmpReceived = _stmt.getLong(_columnIndexOfReceived).toInt()
          val _tmpTotal: Int
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          val _tmpComplete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfComplete).toInt()
          // Any nonzero stored value reads as true, so 2 or -1 also mean complete. Only 0 means
          // false.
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
          // Arguments are positional. Their order must match the PortalCategoryEntity constructor.
          // Swapping two fields of the same type, such as received and total, would compile but
          // silently mix values.
          _result = PortalCategoryEntity(_tmpSourceId,_tmpModule,_tmpCategoryId,_tmpRemoteId,_tmpGeneration,_tmpNextPage,_tmpReceived,_tmpTotal,_tmpComplete,_tmpLastDigest,_tmpError,_tmpRevision,_tmpFallbackGeneration,_tmpFallbackCount,_tmpFallbackComplete)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closes the statement on every path, including when a column lookup throws or step fails,
        // so the prepared statement is never left open.
        _stmt.close()
      }
    }
  }

  /**
   * Observable form of portalCategory, with the same key and the same null-on-missing rule.
   */
  public override fun portalCategoryFlow(
    source: String,
    module: String,
    category: String,
  ): Flow<PortalCategoryEntity?> {
    val _sql: String = "SELECT * FROM portal_categories WHERE sourceId=? AND module=? AND categoryId=?"
    // Re-runs the query and emits again whenever portal_categories is invalidated. A missing row
    // is emitted as null rather than ending the flow. Writes to other tables never trigger a new
    // emission.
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
   * Returns how many portal_pages rows already have this generation and digest. Callers can treat
   * any value above 0 as "seen before".
   */
  public override suspend fun duplicatePortalPage(generation: String, digest: String): Int {
    // count(*) without GROUP BY always yields exactly one row. It yields 0, not an empty result,
    // when no page matches the generation and digest pair.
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
          // Column 0 is the count. The count is narrowed to Int, so a count above Int.MAX_VALUE
          // would wrap.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Unreachable for a count query, but it keeps the result defined as 0 if step finds no
          // row.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable list of a source's categories, excluding "IMPORT:" modules.
   */
  public override fun portalCategoriesFlow(source: String): Flow<List<PortalCategoryEntity>> {
    // The LIKE pattern drops every category whose module begins with "IMPORT:". SQLite's LIKE
    // ignores ASCII case by default, so "import:x" is dropped as well. The suspend
    // portalCategories keeps those rows, so the two can return different sets for the same source.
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
        // A new list is built for each run, so a list already emitted is not changed by later
        // emissions.
        val _result: MutableList<PortalCategoryEntity> = mutableListOf()
        // Reads every matching row in the order SQLite returns them. Without ORDER BY, that order
        // is not guaranteed. No match gives an empty list, never null.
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
   * One-shot read of all categories for a source, with the same row mapping as the flow variants.
   */
  public override suspend fun portalCategories(source: String): List<PortalCategoryEntity> {
    // No module filter here, unlike portalCategoriesFlow, so "IMPORT:" modules are included.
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
}
