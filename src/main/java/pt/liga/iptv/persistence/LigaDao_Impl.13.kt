package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Every method prepares one statement on the connection Room hands out and closes it in finally,
 * so the statement is released even when binding or step() throws.
 */
class LigaDao_Impl(__db: RoomDatabase) : LigaDao {
    private val __db: RoomDatabase = __db

    override suspend fun playbackVerificationPage(generation: String, afterId: String, limit: Int): List<PlaybackVerificationRow> {
        // Keyset paging: pass the last id of the previous page as afterId. Ids compare as text, so
        // "10" sorts before "9". An empty list means no episodes remain after afterId.
        val _sql: String = "SELECT id,encryptedPlayback FROM contents WHERE generation=? AND kind='EPISODE' AND id>? ORDER BY id LIMIT ?"
        // Read-only and outside a transaction, so each page is a separate snapshot and rows
        // written between pages can appear in or drop out of later pages.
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
                // Column indexes follow the SELECT list order, not the table layout.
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

    override suspend fun interruptSeriesMetadata() {
        // This applies across all sources, and only to metadata still in progress. The error text
        // is stored verbatim.
        val _sql: String = "UPDATE series_metadata SET state='EPISODES_PARTIAL',error='Importação de metadados interrompida.' WHERE state='EPISODES_IN_PROGRESS'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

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
        // The EXISTS clause also requires at least one adult episode, so a series with no episodes
        // in this generation stays at adult=0. parentKey='' limits the update to top-level series.
        val _sql: String = "UPDATE contents SET adult=1 WHERE generation=? AND kind='SERIES' AND parentKey='' AND adult=0 AND EXISTS (SELECT 1 FROM contents e WHERE e.generation=? AND e.parentKey=contents.id AND e.kind='EPISODE' AND e.adult=1) AND NOT EXISTS (SELECT 1 FROM contents e WHERE e.generation=? AND e.parentKey=contents.id AND e.kind='EPISODE' AND e.adult=0)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The same generation is bound three times, once for the outer row and once for
                // each subquery.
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

    override suspend fun copyKind(input: String, target: String, kind: String, offset: Int) {
        // The INSERT has no column list, so the SELECT must match the contents column order
        // exactly, with the target generation in first place. Ids already in the target are
        // skipped, so running it again adds nothing. With offset 1000, ordinal 3 becomes 1003.
        val _sql: String = "INSERT INTO contents SELECT ?,id,sourceId,providerId,categoryId,name,searchName,kind,ordinal+?,encryptedPlayback,epgId,description,parentKey,season,episode,seasonKey,stalkerOrigin,adult FROM contents WHERE generation=? AND kind=? AND parentKey='' AND id NOT IN (SELECT id FROM contents WHERE generation=?)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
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

    override suspend fun copyTree(input: String, target: String, parent: String) {
        // Only rows whose parentKey equals parent are copied, which is one level down, so deeper
        // rows need their own call. Unlike copyKind, ids already in the target are not skipped and
        // ordinals are not shifted.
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
        // The EXISTS clause keeps rows with no known sibling season at -2, because MIN over no
        // rows would set season to NULL. For example, siblings with the same seasonKey at seasons
        // 3 and 2 give the -2 row season 2. Rows with an empty seasonKey are never touched.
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

    override suspend fun copyIntegralCategory(staging: String, target: String, offset: Int) {
        // Copies every row of staging into target at any depth and of any kind, shifting ordinals
        // by offset. The staging rows remain, unlike with moveIntegralCategory.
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

    override suspend fun moveIntegralCategory(staging: String, target: String, offset: Int): Int {
        // Rewrites the generation in place, so the staging rows cease to exist under the old
        // generation.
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
                _stmt.step()
                // Read before the statement closes, on the same connection. It gives the number of
                // rows moved, which is 0 when staging had none.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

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

    override suspend fun cleanOrphanPortalPages() {
        // A page survives if its generation is the current or the fallback generation of any
        // portal category.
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

    override suspend fun commitGlobalCategory(staging: String, target: String, category: String) {
        // Copies one category's rows unchanged, ordinals included. The staging rows are left in
        // place.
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
        // source is bound twice, once for the delete and once for the subquery. If attempts share
        // a startedAt at the fifth place, the query does not fix which of them survives.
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

    override suspend fun interruptAttempts(now: Long) {
        // This applies across all sources. Attempts that already finished keep their own status
        // and finishedAt.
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

    override suspend fun cleanOrphanContents() {
        // Contents survive only while a feed or a portal category (current or fallback) refers to
        // their generation. Rows become orphans after deleteFeed, deletePortalModule or
        // deletePortalCategories remove those references.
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

    override suspend fun cleanOrphanCategories() {
        // This uses the same survival rule as cleanOrphanContents, applied to categories.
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
}
