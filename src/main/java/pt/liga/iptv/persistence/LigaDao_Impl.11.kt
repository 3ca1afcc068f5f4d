package pt.liga.iptv.persistence

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName", "ObjectPropertyName",
    "RedundantVisibilityModifier", "RedundantUnitReturnType",
    "RemoveRedundantQualifierName", "SqlDelightInvalidQueryType",
    "UnusedImport", "UnnecessaryOptInAnnotation", "ArrayInDataClass",
    "MoveLambdaOutsideParentheses")
/**
 * Implements LigaDao with hand-bound SQLite statements. Every query here only reads and runs
 * through performSuspending on the database given to the constructor.
 */
public class LigaDao_Impl(
    __db: RoomDatabase,
) : LigaDao {
    private val __db: RoomDatabase

    init {
        this.__db = __db
    }

    public override suspend fun nextProgramme(
        generation: String,
        channel: String,
        now: Long,
    ): ProgrammeEntity? {
        // The comparison is strict, so a programme whose startsAt equals now is skipped. The
        // result is the earliest programme that starts after now, or null when nothing later is
        // stored for that generation and channel.
        val _sql: String = "SELECT * FROM programmes WHERE generation=? AND channelId=? AND startsAt>? ORDER BY startsAt LIMIT 1"
        // The two flags ask for a read-only connection and no surrounding transaction, so this
        // single SELECT sees whatever state was committed when it runs.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // Bind indices start at 1 and follow the order of the ? placeholders in the SQL, so
            // any change to the SQL must keep these bind calls in the same order.
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, channel)
                _argIndex = 3
                _stmt.bindLong(_argIndex, now)
                // Columns are looked up by name because the query uses SELECT *, so the column
                // order in the table does not matter. A renamed or dropped column makes this throw
                // before any row is read.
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

    public override suspend fun next(
        generation: String,
        ordinal: Int,
        hideAdult: Boolean,
    ): ContentEntity? {
        // Only top-level LIVE rows count, meaning parentKey is empty. The third parameter turns
        // the adult filter on and off: when it is 0, "?=0" lets every row through. When it is 1,
        // the row must have adult=0, and no category with the same id may be flagged adult. That
        // check looks at the row's own generation and at any generation of a LIVE, MOVIES or
        // SERIES feed from the same source.
        val _sql: String = "SELECT * FROM contents WHERE generation=? AND parentKey='' AND kind='LIVE' AND ordinal>? AND (?=0 OR (adult=0 AND NOT EXISTS (SELECT 1 FROM categories ac WHERE (ac.generation=contents.generation OR ac.generation IN (SELECT generation FROM feeds WHERE sourceId=contents.sourceId AND module IN ('LIVE','MOVIES','SERIES'))) AND ac.id=contents.categoryId AND ac.adult=1))) ORDER BY ordinal LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindLong(_argIndex, ordinal.toLong())
                _argIndex = 3
                // SQLite has no boolean type, so the flag is bound as 1 or 0 to match the ?=0
                // test.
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
                    // adult is stored as an integer, and any non-zero value reads as true.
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

    public override suspend fun previous(
        generation: String,
        ordinal: Int,
        hideAdult: Boolean,
    ): ContentEntity? {
        // This mirrors next: "ordinal<?" with DESC gives the nearest lower ordinal. The result is
        // null when the given ordinal is already the lowest that passes the filter.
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

    public override suspend fun treeMaxOrdinal(generation: String, parent: String): Int {
        // This gives one past the highest ordinal under the parent, not the maximum itself. With
        // ordinals 0 to 4 it returns 5. With no rows, MAX is NULL, COALESCE turns that into -1,
        // and the result is 0.
        val _sql: String = "SELECT COALESCE(MAX(ordinal),-1)+1 FROM contents WHERE generation=? AND parentKey=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, generation)
                _argIndex = 2
                _stmt.bindText(_argIndex, parent)
                val _result: Int
                // An aggregate query always yields exactly one row, so the else branch only
                // supplies a default.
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

    public override suspend fun orphanedGenerations(): List<String> {
        // This finds generation values stored in contents, categories or portal_pages that no feed
        // and no portal category refers to. UNION removes duplicates across the three tables. The
        // !='' filters also drop NULLs, because NULL!='' is not true. Without them, a single NULL
        // inside the NOT IN list would make every NOT IN test unknown, and no row would match.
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

    public override suspend fun orphanedPageOnlyGenerations(): List<String> {
        // This is a narrower form of the portal_pages arm above. It lists a page generation only
        // when nothing refers to it and it also has no rows in contents or categories.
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

    public override suspend fun syncGenerationReferences(source: String): List<String> {
        // The same source id is bound to all three placeholders. On the feeds side, only the LIVE,
        // MOVIES and SERIES modules and modules prefixed "EPISODES:" or "INPUT:" count. On the
        // portal_categories side, every module except those prefixed "IMPORT:" counts, and both
        // generation and fallbackGeneration are collected. GLOB is case-sensitive and '*' matches
        // any run of characters. UNION removes duplicate values but gives no particular order.
        val _sql: String = "SELECT generation FROM feeds WHERE sourceId=? AND (module IN ('LIVE','MOVIES','SERIES') OR module GLOB 'EPISODES:*' OR module GLOB 'INPUT:*') UNION SELECT generation FROM portal_categories WHERE sourceId=? AND module NOT GLOB 'IMPORT:*' UNION SELECT fallbackGeneration FROM portal_categories WHERE sourceId=? AND module NOT GLOB 'IMPORT:*'"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // All three placeholders take the same value, so these three bind calls must stay
                // in step with the three ? marks in the SQL.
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

    public override suspend fun sourceFeeds(source: String): List<FeedEntity> {
        // This returns every feed row for the source, in whatever order SQLite yields them, and an
        // empty list when the source has none.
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
                    // itemCount is read as a 64-bit value and narrowed to Int to fit FeedEntity.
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

    public override suspend fun categoryCount(generation: String): Int {
        // count(*) always returns one row, so the result is 0 rather than null when the generation
        // has no categories.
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
}
