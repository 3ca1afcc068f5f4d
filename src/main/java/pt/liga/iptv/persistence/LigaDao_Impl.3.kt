package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Each method prepares one statement on the given RoomDatabase, binds its arguments by position
 * and closes the statement before returning.
 */
@Suppress("ktlint", "LOCAL_VARIABLE_EARLY_DECLARATION")
class LigaDao_Impl(
    internal val __db: RoomDatabase,
) : LigaDao {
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
        // Season scope passes if any of three tests passes. Each test is switched off by its own
        // value: an empty seasonKey, a negative season, or an empty seasonId. Episode identity is
        // the providerId when provider is not empty, or else the episode number when known is
        // true. With provider empty and known false, no row can match. LIMIT 2 is enough to tell
        // none, exactly one and more than one apart, so the list must not be read as every match.
        val _sql: String = "SELECT e.* FROM contents e WHERE e.generation=? AND e.parentKey=? AND e.kind='EPISODE' AND ((?!='' AND e.seasonKey=?) OR (?>=0 AND e.season=?) OR (?!='' AND EXISTS(SELECT 1 FROM contents s WHERE s.generation=e.generation AND s.parentKey=e.parentKey AND s.kind='SEASON' AND s.season=e.season AND s.providerId=?))) AND ((?!='' AND e.providerId=?) OR (?=1 AND e.episode=?)) LIMIT 2"
        // Runs as a read without an enclosing transaction. The lambda's result is what this
        // function returns.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Placeholders are positional, so this binding order must follow the SQL text
                // exactly. seasonKey, season, seasonId and provider are each bound twice because
                // each appears once in its guard and once in its comparison.
                var _argIndex: Int = 1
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
                _argIndex = 9
                _stmt.bindText(_argIndex, provider)
                _argIndex = 10
                _stmt.bindText(_argIndex, provider)
                _argIndex = 11
                // known is bound as 1 or 0 because the SQL tests ?=1.
                val _tmp: Int = if (known) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 12
                _stmt.bindLong(_argIndex, episode.toLong())
                // Columns are looked up by name because SELECT e.* gives no fixed order. A missing
                // column throws before any row is read.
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
                    // adult is stored as an integer, and any non-zero value reads as true.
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
                // Closing in finally releases the statement even when binding, column lookup or a
                // read throws.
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
        // Uses the same season scope as previousScopedEpisodes but has no episode test and no
        // limit, so every episode in the matching season comes back. With no ORDER BY, row order
        // is whatever SQLite yields.
        val _sql: String = "SELECT e.* FROM contents e WHERE e.generation=? AND e.parentKey=? AND e.kind='EPISODE' AND ((?!='' AND e.seasonKey=?) OR (?>=0 AND e.season=?) OR (?!='' AND EXISTS(SELECT 1 FROM contents s WHERE s.generation=e.generation AND s.parentKey=e.parentKey AND s.kind='SEASON' AND s.season=e.season AND s.providerId=?)))"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The binding order matches the placeholders of previousScopedEpisodes up to the
                // season scope: eight values, with each guarded value bound twice.
                var _argIndex: Int = 1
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
        // EXISTS yields exactly one row holding 0 or 1. Only EPISODE children count, so a parent
        // with only SEASON children gives false.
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
        // input is the generation for both the categories and the contents lookup. Only categories
        // holding at least one top-level row (empty parentKey) of the given kind are returned.
        // Each comes back once because of IN, and they are ordered by ordinal.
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
        // A top-level title counts as pending when it has no series_metadata row for this
        // generation, or when its state is one of the three listed. With no such row, the LEFT
        // JOIN leaves m.state NULL. A title is left out when a feeds row exists for its source
        // with module 'STAGING:BLOCKED:' plus its categoryId and error equal to this generation.
        // The same generation fills all three placeholders.
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM contents c LEFT JOIN series_metadata m ON m.sourceId=c.sourceId AND m.seriesId=c.id AND m.titleGeneration=? WHERE c.generation=? AND c.parentKey='' AND NOT EXISTS(SELECT 1 FROM feeds f WHERE f.sourceId=c.sourceId AND f.module='STAGING:BLOCKED:' || c.categoryId AND f.error=?) AND (m.state IS NULL OR m.state IN ('TITLES_COMPLETE','EPISODES_IN_PROGRESS','EPISODES_PARTIAL')))"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, generation)
                _argIndex = 3
                _stmt.bindText(_argIndex, generation)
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

    override suspend fun hasPreviousTitleOrigin(
        source: String,
        origin: String,
        legacyKind: String,
    ): Boolean {
        // This query is not limited to one generation. It matches any generation that the same
        // source has recorded in feeds under MOVIES or SERIES. Rows with an empty stalkerOrigin
        // fall back to matching kind against legacyKind.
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
        // Counts (parentKey, seasonKey) pairs in this generation that map to more than one season
        // number. Rows with an empty seasonKey or a negative season are ignored, and kind is not
        // filtered. Example: seasonKey "k" under one parent, with rows for seasons 1, 1 and 2, is
        // one conflicting pair, so the result is 1.
        val _sql: String = "SELECT count(*) FROM (SELECT seasonKey FROM contents WHERE generation=? AND seasonKey!='' AND season>=0 GROUP BY parentKey,seasonKey HAVING count(DISTINCT season)>1)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                val _result: Int
                // count(*) over the subquery always returns one row, so no matching groups reads
                // as 0 from that row.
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

    override suspend fun duplicateTreeEpisodes(generation: String): Int {
        // Counts the keys held by more than one episode, not the surplus rows. Three episodes
        // sharing source, parent, seasonKey, providerId and episode give 1. Episodes with an empty
        // providerId or seasonKey, or a negative episode, are never counted.
        val _sql: String = "SELECT count(*) FROM (SELECT sourceId,parentKey,seasonKey,providerId,episode FROM contents WHERE generation=? AND kind='EPISODE' AND providerId!='' AND seasonKey!='' AND episode>=0 GROUP BY sourceId,parentKey,seasonKey,providerId,episode HAVING count(*)>1)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                val _result: Int
                // count(*) over the subquery always returns one row, so no duplicate keys reads as
                // 0 from that row.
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
        // Counts distinct (parentKey, season, seasonKey) triples across SEASON and EPISODE rows. A
        // season row and its episodes that share the triple count once: one season row plus two
        // episodes under (P, 1, "k") gives 1.
        val _sql: String = "SELECT count(*) FROM (SELECT parentKey,season,seasonKey FROM contents WHERE generation=? AND kind IN ('SEASON','EPISODE') GROUP BY parentKey,season,seasonKey)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                val _result: Int
                // count(*) over the subquery always returns one row, so a generation with no
                // SEASON or EPISODE rows reads as 0.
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
}
