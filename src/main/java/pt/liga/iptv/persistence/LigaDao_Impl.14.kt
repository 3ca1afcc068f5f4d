package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

// The DAO's clear, delete and update operations, each run through Room's suspending database
// helper, plus the companion object.
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class LigaDao_Impl(
  private val __db: RoomDatabase,
) : LigaDao {
  public override suspend fun cleanOrphanProgrammes(): Unit {
    // With an empty feeds table every programme is deleted. If any feeds.generation is NULL, NOT
    // IN evaluates to NULL for every row and nothing is deleted.
    val _sql: String = "DELETE FROM programmes WHERE generation NOT IN (SELECT generation FROM feeds)"
    // The arguments ask for a writable connection inside a transaction, so each call commits or
    // rolls back as one unit.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the whole DELETE, since it returns no rows to iterate.
        _stmt.step()
        Unit
      } finally {
        // Closing in finally releases the prepared statement even when step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Each clear runs as its own transaction, so emptying several tables takes one call per table.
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
    // Copies rows with cutoff <= endsAt <= now, both ends inclusive; with cutoff 1000 and now
    // 2000, endsAt 1000 and 2000 are copied and 999 is not. Rows where startsAt is not before
    // endsAt are never copied. OR IGNORE skips any copied row that breaks a constraint in the
    // target instead of failing the whole insert.
    val _sql: String =
        "INSERT OR IGNORE INTO programmes (generation,channelId,startsAt,endsAt,title,description) SELECT ?,channelId,startsAt,endsAt,title,description FROM programmes WHERE generation=? AND endsAt>=? AND endsAt<=? AND startsAt<endsAt"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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

  public override suspend fun deleteTreeRows(generation: String, parent: String) {
    // Removes only rows whose parentKey equals parent directly; rows one level further down keep
    // their own parentKey and stay.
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
    // Deletes only SEASON and EPISODE rows under this parent whose staging marker is absent from
    // feeds for this source. The marker is built as 'STAGING:SEASONS:' + parent + ':' + seasonKey,
    // so parent "p1" with seasonKey "s2" must match module "STAGING:SEASONS:p1:s2". A NULL
    // seasonKey makes the marker NULL, which never matches, so such rows are always deleted.
    val _sql: String =
        "DELETE FROM contents WHERE generation=? AND parentKey=? AND kind IN ('SEASON','EPISODE') AND NOT EXISTS (SELECT 1 FROM feeds f WHERE f.sourceId=? AND f.module='STAGING:SEASONS:'||?||':'||contents.seasonKey)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, generation)
        _argIndex = 2
        _stmt.bindText(_argIndex, parent)
        _argIndex = 3
        // Placeholders are bound in SQL order, not argument order: source goes third and parent is
        // bound twice, once for the row filter and once inside the marker.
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

  public override suspend fun updatePlayback(
    generation: String,
    id: String,
    playback: String,
  ) {
    // The SET placeholder comes before the WHERE ones, so playback is bound first. When no row
    // matches generation and id, nothing changes and no error is raised.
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

  public companion object {
    /**
     * This DAO uses no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
