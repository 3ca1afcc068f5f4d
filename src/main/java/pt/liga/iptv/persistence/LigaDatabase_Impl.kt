/*
 * Backs the LigaDatabase type with a concrete schema at version 7 made of twelve tables and their
 * indexes, plus a single lazily built LigaDao_Impl. Room drives the object returned by
 * createOpenDelegate: createAllTables builds a fresh file, onValidateSchema compares the live
 * tables with the expected layout, and onOpen starts change tracking. The table-name lists in
 * createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables
 * are written out separately, so adding, renaming or removing a table means editing all five in
 * step. Column types, NOT NULL flags, key order, defaults and index names in the CREATE statements
 * must match the TableInfo values built during validation, or a database this code just created
 * will not validate.
 */
package pt.liga.iptv.persistence

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LigaDatabase_Impl : LigaDatabase() {
  /**
   * Built on the first call to dao() and reused after that. Kotlin's default lazy is synchronized,
   * so two threads calling dao() at the same moment still share one LigaDao_Impl, which is given
   * this database instance.
   */
  private val ligaDao: Lazy<LigaDao> = lazy {
    LigaDao_Impl(this)
  }

  /**
   * Builds a new delegate object on each call. The first constructor argument, 7, is the schema
   * version. The first hash string is also the one written into room_master_table by
   * createAllTables, so Room can compare the stored value with the value this code expects.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "8585932647ce225bef7ba8fa35df4872",
        "11a4ac39a9ab8fec1203974a89dfd3a0") {
      // Every statement uses IF NOT EXISTS, so running it against a file where some tables already
      // exist skips those tables instead of failing. Defaults declared here ('' and 0) are
      // repeated as "''" and "0" in onValidateSchema, and the two must stay identical.
      public override fun createAllTables(connection: SQLiteConnection) {
        // sources has a single-column text key, id. configurationRevision is the only column with
        // a DEFAULT, so inserts that leave it out still satisfy NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sources` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `protocol` TEXT NOT NULL, `encryptedConfig` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `configurationRevision` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // feeds is keyed on the pair (sourceId, module). Each source can hold one row per module,
        // and a second insert with the same pair conflicts with the first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `feeds` (`sourceId` TEXT NOT NULL, `module` TEXT NOT NULL, `generation` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `itemCount` INTEGER NOT NULL, `error` TEXT NOT NULL, PRIMARY KEY(`sourceId`, `module`))")
        // Because generation leads the primary key, the same category id can exist once in each
        // generation. adult is stored as an INTEGER with default 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`generation` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `adult` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`generation`, `id`))")
        // Index names are part of what validation compares, so this name must match the one added
        // to _indicesCategories exactly, not only its columns.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_categories_generation_ordinal` ON `categories` (`generation`, `ordinal`)")
        // contents has eighteen columns keyed on (generation, id), so the same content id may
        // appear once per generation. seasonKey, stalkerOrigin and adult are the only columns with
        // defaults, and every other column must be supplied on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contents` (`generation` TEXT NOT NULL, `id` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `providerId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `searchName` TEXT NOT NULL, `kind` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `encryptedPlayback` TEXT NOT NULL, `epgId` TEXT NOT NULL, `description` TEXT NOT NULL, `parentKey` TEXT NOT NULL, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `seasonKey` TEXT NOT NULL DEFAULT '', `stalkerOrigin` TEXT NOT NULL DEFAULT '', `adult` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`generation`, `id`))")
        // SQLite can use an index for any leading prefix of its columns. This one therefore serves
        // filters on generation alone, on generation plus categoryId, or on all three columns with
        // ordinal as the sort order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contents_generation_categoryId_ordinal` ON `contents` (`generation`, `categoryId`, `ordinal`)")
        // Unlike the primary key, this index and the next one lead with sourceId rather than
        // generation, so lookups by source do not need to know a generation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contents_sourceId_id` ON `contents` (`sourceId`, `id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contents_sourceId_providerId_kind` ON `contents` (`sourceId`, `providerId`, `kind`)")
        // Same leading column as the categoryId index, but grouped by parentKey and then ordinal.
        // The validation set below lists all four contents indexes, and dropping any one of them
        // here makes validation fail.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contents_generation_parentKey_ordinal` ON `contents` (`generation`, `parentKey`, `ordinal`)")
        // Primary key (generation, channelId, startsAt): two programmes on the same channel in one
        // generation cannot share a start time, and inserting the second one conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `programmes` (`generation` TEXT NOT NULL, `channelId` TEXT NOT NULL, `startsAt` INTEGER NOT NULL, `endsAt` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, PRIMARY KEY(`generation`, `channelId`, `startsAt`))")
        // endsAt is indexed after generation and channelId, which the primary key does not cover
        // because the key's third column is startsAt.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_programmes_generation_channelId_endsAt` ON `programmes` (`generation`, `channelId`, `endsAt`)")
        // activity is keyed on (sourceId, contentId) and has no generation column, unlike
        // contents. Its rows are not split by generation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity` (`sourceId` TEXT NOT NULL, `contentId` TEXT NOT NULL, `favourite` INTEGER NOT NULL, `lastPlayed` INTEGER NOT NULL, `positionMs` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `contentId`))")
        // A single-column index on lastPlayed, listed in validation as one ASC column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_lastPlayed` ON `activity` (`lastPlayed`)")
        // sync_attempts is keyed on a text id alone. sourceId is an ordinary column, so one source
        // can have many attempt rows, and the index below orders them by startedAt.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_attempts` (`id` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `phase` TEXT NOT NULL, `versionCode` INTEGER NOT NULL, `buildId` TEXT NOT NULL, `details` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_attempts_sourceId_startedAt` ON `sync_attempts` (`sourceId`, `startedAt`)")
        // portal_categories has fifteen columns and a three-part key (sourceId, module,
        // categoryId). No column has a default and there is no secondary index, so the validation
        // block for this table adds no index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `portal_categories` (`sourceId` TEXT NOT NULL, `module` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `remoteId` TEXT NOT NULL, `generation` TEXT NOT NULL, `nextPage` INTEGER NOT NULL, `received` INTEGER NOT NULL, `total` INTEGER NOT NULL, `complete` INTEGER NOT NULL, `lastDigest` TEXT NOT NULL, `error` TEXT NOT NULL, `revision` TEXT NOT NULL, `fallbackGeneration` TEXT NOT NULL, `fallbackCount` INTEGER NOT NULL, `fallbackComplete` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `module`, `categoryId`))")
        // portal_pages is keyed on (generation, page), giving one row per page number in each
        // generation. The extra index leads with generation and then digest.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `portal_pages` (`generation` TEXT NOT NULL, `page` INTEGER NOT NULL, `digest` TEXT NOT NULL, `items` INTEGER NOT NULL, PRIMARY KEY(`generation`, `page`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_portal_pages_generation_digest` ON `portal_pages` (`generation`, `digest`)")
        // diagnostic_clears holds at most one row per sourceId because sourceId is its whole
        // primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `diagnostic_clears` (`sourceId` TEXT NOT NULL, `clearedAt` INTEGER NOT NULL, PRIMARY KEY(`sourceId`))")
        // m3u_validators likewise holds one row per sourceId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `m3u_validators` (`sourceId` TEXT NOT NULL, `revision` TEXT NOT NULL, `encryptedMetadata` TEXT NOT NULL, PRIMARY KEY(`sourceId`))")
        // series_metadata is keyed on (sourceId, seriesId). Its generation and titleGeneration
        // columns are plain text columns and are not part of the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series_metadata` (`sourceId` TEXT NOT NULL, `seriesId` TEXT NOT NULL, `titleGeneration` TEXT NOT NULL, `revision` TEXT NOT NULL, `state` TEXT NOT NULL, `generation` TEXT NOT NULL, `episodes` INTEGER NOT NULL, `seasons` INTEGER NOT NULL, `playable` INTEGER NOT NULL, `error` TEXT NOT NULL, PRIMARY KEY(`sourceId`, `seriesId`))")
        // room_master_table is not one of the twelve entity tables. It is absent from
        // dropAllTables, the invalidation tracker and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Writes the identity hash that the delegate was built with. OR REPLACE overwrites an
        // existing row with the same id instead of failing, so running this again leaves exactly
        // one row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8585932647ce225bef7ba8fa35df4872')")
      }

      // Drops the twelve entity tables in the same order as they are created. Their indexes go
      // with them because SQLite drops a table's indexes with the table. room_master_table is left
      // in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sources`")
        connection.execSQL("DROP TABLE IF EXISTS `feeds`")
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `contents`")
        connection.execSQL("DROP TABLE IF EXISTS `programmes`")
        connection.execSQL("DROP TABLE IF EXISTS `activity`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `portal_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `portal_pages`")
        connection.execSQL("DROP TABLE IF EXISTS `diagnostic_clears`")
        connection.execSQL("DROP TABLE IF EXISTS `m3u_validators`")
        connection.execSQL("DROP TABLE IF EXISTS `series_metadata`")
      }

      // Nothing runs after table creation, so a new database starts with empty tables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up the invalidation tracker on this connection. Observers of the twelve tables listed
      // in createInvalidationTracker get change notices only after this has run.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's full-text sync triggers before any migration runs, so migrations do not
      // fire triggers that point at tables they are changing.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit =
          dropFtsSyncTriggers(connection)

      // No extra work is done after migrations. Validation of the migrated schema happens in
      // onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the twelve tables one at a time in the same order as createAllTables. For each
      // table it builds the expected TableInfo, reads the live one, and returns a failed result on
      // the first mismatch. Only when all twelve match does it return a valid result with no
      // message. If several tables differ, the message names only the first failing one.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsSources: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are the name, declared type, NOT NULL flag, position in the primary
        // key, default value as SQL text, and a last argument that is 1 for every column here. A
        // key position of 0 means the column is not part of the key, and 1 means it is the first
        // key column.
        _columnsSources.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsSources.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsSources.put("protocol", TableInfo.Column("protocol", "TEXT", true, 0, null, 1))
        _columnsSources.put("encryptedConfig", TableInfo.Column("encryptedConfig", "TEXT", true, 0,
            null, 1))
        _columnsSources.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 0, null, 1))
        // The default is compared as the SQL text "''", which mirrors DEFAULT '' in the CREATE
        // statement. Changing one side without the other fails validation.
        _columnsSources.put("configurationRevision", TableInfo.Column("configurationRevision",
            "TEXT", true, 0, "''", 1))
        // An empty foreign-key set means no foreign keys are expected. A live table that has any
        // foreign key would therefore not match.
        val _foreignKeysSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSources: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSources: TableInfo = TableInfo("sources", _columnsSources, _foreignKeysSources,
            _indicesSources)
        val _existingSources: TableInfo = read(connection, "sources")
        // On mismatch, the message gives the table name, its entity class, and the expected and
        // found descriptions one after the other. Room reports this text when it rejects the
        // schema.
        if (!_infoSources.equals(_existingSources)) {
          return ValidationResult(false, """
              |sources(pt.liga.iptv.persistence.SourceEntity).
              | Expected:
              |""".trimMargin() + _infoSources + """
              |
              | Found:
              |""".trimMargin() + _existingSources)
        }
        val _columnsFeeds: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFeeds.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 1, null, 1))
        // module takes key position 2 and sourceId position 1, which mirrors PRIMARY
        // KEY(`sourceId`, `module`). Swapping the positions would no longer match the live key
        // order.
        _columnsFeeds.put("module", TableInfo.Column("module", "TEXT", true, 2, null, 1))
        _columnsFeeds.put("generation", TableInfo.Column("generation", "TEXT", true, 0, null, 1))
        _columnsFeeds.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsFeeds.put("itemCount", TableInfo.Column("itemCount", "INTEGER", true, 0, null, 1))
        _columnsFeeds.put("error", TableInfo.Column("error", "TEXT", true, 0, null, 1))
        val _foreignKeysFeeds: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFeeds: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFeeds: TableInfo = TableInfo("feeds", _columnsFeeds, _foreignKeysFeeds,
            _indicesFeeds)
        val _existingFeeds: TableInfo = read(connection, "feeds")
        if (!_infoFeeds.equals(_existingFeeds)) {
          return ValidationResult(false, """
              |feeds(pt.liga.iptv.persistence.FeedEntity).
              | Expected:
              |""".trimMargin() + _infoFeeds + """
              |
              | Found:
              |""".trimMargin() + _existingFeeds)
        }
        val _columnsCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCategories.put("generation", TableInfo.Column("generation", "TEXT", true, 1, null,
            1))
        _columnsCategories.put("id", TableInfo.Column("id", "TEXT", true, 2, null, 1))
        _columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsCategories.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 0, null, 1))
        // The "0" default mirrors DEFAULT 0 on categories.adult. This is the only defaulted column
        // in categories.
        _columnsCategories.put("adult", TableInfo.Column("adult", "INTEGER", true, 0, "0", 1))
        val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are the name, a unique flag (false here), the columns, and one sort
        // order per column. The name and column order must match the CREATE INDEX statement for
        // categories.
        _indicesCategories.add(TableInfo.Index("index_categories_generation_ordinal", false,
            listOf("generation", "ordinal"), listOf("ASC", "ASC")))
        val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories,
            _foreignKeysCategories, _indicesCategories)
        val _existingCategories: TableInfo = read(connection, "categories")
        if (!_infoCategories.equals(_existingCategories)) {
          return ValidationResult(false, """
              |categories(pt.liga.iptv.persistence.CategoryEntity).
              | Expected:
              |""".trimMargin() + _infoCategories + """
              |
              | Found:
              |""".trimMargin() + _existingCategories)
        }
        // Key positions here are 1 for generation and 2 for id. The three defaulted columns come
        // last, matching their place in the CREATE statement.
        val _columnsContents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContents.put("generation", TableInfo.Column("generation", "TEXT", true, 1, null, 1))
        _columnsContents.put("id", TableInfo.Column("id", "TEXT", true, 2, null, 1))
        _columnsContents.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null, 1))
        _columnsContents.put("providerId", TableInfo.Column("providerId", "TEXT", true, 0, null, 1))
        _columnsContents.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, 1))
        _columnsContents.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsContents.put("searchName", TableInfo.Column("searchName", "TEXT", true, 0, null, 1))
        _columnsContents.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsContents.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 0, null, 1))
        _columnsContents.put("encryptedPlayback", TableInfo.Column("encryptedPlayback", "TEXT", true,
            0, null, 1))
        _columnsContents.put("epgId", TableInfo.Column("epgId", "TEXT", true, 0, null, 1))
        _columnsContents.put("description", TableInfo.Column("description", "TEXT", true, 0, null, 1))
        _columnsContents.put("parentKey", TableInfo.Column("parentKey", "TEXT", true, 0, null, 1))
        _columnsContents.put("season", TableInfo.Column("season", "INTEGER", true, 0, null, 1))
        _columnsContents.put("episode", TableInfo.Column("episode", "INTEGER", true, 0, null, 1))
        _columnsContents.put("seasonKey", TableInfo.Column("seasonKey", "TEXT", true, 0, "''", 1))
        // stalkerOrigin uses the same "''" default as seasonKey, and adult below uses "0". All
        // three must match the DEFAULT clauses in the contents CREATE statement.
        _columnsContents.put("stalkerOrigin", TableInfo.Column("stalkerOrigin", "TEXT", true, 0,
            "''", 1))
        _columnsContents.put("adult", TableInfo.Column("adult", "INTEGER", true, 0, "0", 1))
        val _foreignKeysContents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContents: MutableSet<TableInfo.Index> = mutableSetOf()
        // All four contents indexes are non-unique with ascending columns. Each one must be
        // present under the same name as in createAllTables.
        _indicesContents.add(TableInfo.Index("index_contents_generation_categoryId_ordinal", false,
            listOf("generation", "categoryId", "ordinal"), listOf("ASC", "ASC", "ASC")))
        _indicesContents.add(TableInfo.Index("index_contents_sourceId_id", false, listOf("sourceId",
            "id"), listOf("ASC", "ASC")))
        _indicesContents.add(TableInfo.Index("index_contents_sourceId_providerId_kind", false,
            listOf("sourceId", "providerId", "kind"), listOf("ASC", "ASC", "ASC")))
        _indicesContents.add(TableInfo.Index("index_contents_generation_parentKey_ordinal", false,
            listOf("generation", "parentKey", "ordinal"), listOf("ASC", "ASC", "ASC")))
        val _infoContents: TableInfo = TableInfo("contents", _columnsContents, _foreignKeysContents,
            _indicesContents)
        val _existingContents: TableInfo = read(connection, "contents")
        if (!_infoContents.equals(_existingContents)) {
          return ValidationResult(false, """
              |contents(pt.liga.iptv.persistence.ContentEntity).
              | Expected:
              |""".trimMargin() + _infoContents + """
              |
              | Found:
              |""".trimMargin() + _existingContents)
        }
        val _columnsProgrammes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProgrammes.put("generation", TableInfo.Column("generation", "TEXT", true, 1, null,
            1))
        _columnsProgrammes.put("channelId", TableInfo.Column("channelId", "TEXT", true, 2, null, 1))
        // startsAt is the third key column, so the expected primary key is (generation, channelId,
        // startsAt) in that order. endsAt has position 0 because it is only indexed.
        _columnsProgrammes.put("startsAt", TableInfo.Column("startsAt", "INTEGER", true, 3, null, 1))
        _columnsProgrammes.put("endsAt", TableInfo.Column("endsAt", "INTEGER", true, 0, null, 1))
        _columnsProgrammes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsProgrammes.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            1))
        val _foreignKeysProgrammes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgrammes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesProgrammes.add(TableInfo.Index("index_programmes_generation_channelId_endsAt", false,
            listOf("generation", "channelId", "endsAt"), listOf("ASC", "ASC", "ASC")))
        val _infoProgrammes: TableInfo = TableInfo("programmes", _columnsProgrammes,
            _foreignKeysProgrammes, _indicesProgrammes)
        val _existingProgrammes: TableInfo = read(connection, "programmes")
        if (!_infoProgrammes.equals(_existingProgrammes)) {
          return ValidationResult(false, """
              |programmes(pt.liga.iptv.persistence.ProgrammeEntity).
              | Expected:
              |""".trimMargin() + _infoProgrammes + """
              |
              | Found:
              |""".trimMargin() + _existingProgrammes)
        }
        val _columnsActivity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActivity.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 1, null, 1))
        _columnsActivity.put("contentId", TableInfo.Column("contentId", "TEXT", true, 2, null, 1))
        // favourite, lastPlayed and positionMs are plain non-key integers. Only sourceId and
        // contentId carry key positions, 1 and 2.
        _columnsActivity.put("favourite", TableInfo.Column("favourite", "INTEGER", true, 0, null, 1))
        _columnsActivity.put("lastPlayed", TableInfo.Column("lastPlayed", "INTEGER", true, 0, null,
            1))
        _columnsActivity.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null,
            1))
        val _foreignKeysActivity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActivity: MutableSet<TableInfo.Index> = mutableSetOf()
        // A single-column index is listed with one column and one "ASC" order, and the two lists
        // must have equal length.
        _indicesActivity.add(TableInfo.Index("index_activity_lastPlayed", false, listOf("lastPlayed"),
            listOf("ASC")))
        val _infoActivity: TableInfo = TableInfo("activity", _columnsActivity, _foreignKeysActivity,
            _indicesActivity)
        val _existingActivity: TableInfo = read(connection, "activity")
        if (!_infoActivity.equals(_existingActivity)) {
          return ValidationResult(false, """
              |activity(pt.liga.iptv.persistence.ActivityEntity).
              | Expected:
              |""".trimMargin() + _infoActivity + """
              |
              | Found:
              |""".trimMargin() + _existingActivity)
        }
        val _columnsSyncAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the only key column, at position 1. sourceId has position 0 and is covered only by
        // the index added below.
        _columnsSyncAttempts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsSyncAttempts.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null, 1))
        _columnsSyncAttempts.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null,
            1))
        _columnsSyncAttempts.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", true, 0,
            null, 1))
        _columnsSyncAttempts.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsSyncAttempts.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, 1))
        _columnsSyncAttempts.put("versionCode", TableInfo.Column("versionCode", "INTEGER", true, 0,
            null, 1))
        _columnsSyncAttempts.put("buildId", TableInfo.Column("buildId", "TEXT", true, 0, null, 1))
        _columnsSyncAttempts.put("details", TableInfo.Column("details", "TEXT", true, 0, null, 1))
        val _foreignKeysSyncAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index lists sourceId before startedAt, which matches the CREATE INDEX
        // column order.
        _indicesSyncAttempts.add(TableInfo.Index("index_sync_attempts_sourceId_startedAt", false,
            listOf("sourceId", "startedAt"), listOf("ASC", "ASC")))
        val _infoSyncAttempts: TableInfo = TableInfo("sync_attempts", _columnsSyncAttempts,
            _foreignKeysSyncAttempts, _indicesSyncAttempts)
        val _existingSyncAttempts: TableInfo = read(connection, "sync_attempts")
        if (!_infoSyncAttempts.equals(_existingSyncAttempts)) {
          return ValidationResult(false, """
              |sync_attempts(pt.liga.iptv.persistence.SyncAttemptEntity).
              | Expected:
              |""".trimMargin() + _infoSyncAttempts + """
              |
              | Found:
              |""".trimMargin() + _existingSyncAttempts)
        }
        val _columnsPortalCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The three key columns get positions 1, 2 and 3 in the same order as PRIMARY
        // KEY(`sourceId`, `module`, `categoryId`).
        _columnsPortalCategories.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 1, null,
            1))
        _columnsPortalCategories.put("module", TableInfo.Column("module", "TEXT", true, 2, null, 1))
        _columnsPortalCategories.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 3,
            null, 1))
        _columnsPortalCategories.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 0, null,
            1))
        _columnsPortalCategories.put("generation", TableInfo.Column("generation", "TEXT", true, 0,
            null, 1))
        _columnsPortalCategories.put("nextPage", TableInfo.Column("nextPage", "INTEGER", true, 0,
            null, 1))
        _columnsPortalCategories.put("received", TableInfo.Column("received", "INTEGER", true, 0,
            null, 1))
        _columnsPortalCategories.put("total", TableInfo.Column("total", "INTEGER", true, 0, null, 1))
        _columnsPortalCategories.put("complete", TableInfo.Column("complete", "INTEGER", true, 0,
            null, 1))
        _columnsPortalCategories.put("lastDigest", TableInfo.Column("lastDigest", "TEXT", true, 0,
            null, 1))
        _columnsPortalCategories.put("error", TableInfo.Column("error", "TEXT", true, 0, null, 1))
        _columnsPortalCategories.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null,
            1))
        _columnsPortalCategories.put("fallbackGeneration", TableInfo.Column("fallbackGeneration",
            "TEXT", true, 0, null, 1))
        _columnsPortalCategories.put("fallbackCount", TableInfo.Column("fallbackCount", "INTEGER",
            true, 0, null, 1))
        _columnsPortalCategories.put("fallbackComplete", TableInfo.Column("fallbackComplete",
            "INTEGER", true, 0, null, 1))
        val _foreignKeysPortalCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPortalCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index set stays empty, so validation expects portal_categories to have no index
        // beyond its primary key.
        val _infoPortalCategories: TableInfo = TableInfo("portal_categories",
            _columnsPortalCategories, _foreignKeysPortalCategories, _indicesPortalCategories)
        val _existingPortalCategories: TableInfo = read(connection, "portal_categories")
        if (!_infoPortalCategories.equals(_existingPortalCategories)) {
          return ValidationResult(false, """
              |portal_categories(pt.liga.iptv.persistence.PortalCategoryEntity).
              | Expected:
              |""".trimMargin() + _infoPortalCategories + """
              |
              | Found:
              |""".trimMargin() + _existingPortalCategories)
        }
        val _columnsPortalPages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPortalPages.put("generation", TableInfo.Column("generation", "TEXT", true, 1, null,
            1))
        // page is the second key column after generation. digest and items are non-key columns,
        // and digest is indexed below.
        _columnsPortalPages.put("page", TableInfo.Column("page", "INTEGER", true, 2, null, 1))
        _columnsPortalPages.put("digest", TableInfo.Column("digest", "TEXT", true, 0, null, 1))
        _columnsPortalPages.put("items", TableInfo.Column("items", "INTEGER", true, 0, null, 1))
        val _foreignKeysPortalPages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPortalPages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPortalPages.add(TableInfo.Index("index_portal_pages_generation_digest", false,
            listOf("generation", "digest"), listOf("ASC", "ASC")))
        val _infoPortalPages: TableInfo = TableInfo("portal_pages", _columnsPortalPages,
            _foreignKeysPortalPages, _indicesPortalPages)
        val _existingPortalPages: TableInfo = read(connection, "portal_pages")
        if (!_infoPortalPages.equals(_existingPortalPages)) {
          return ValidationResult(false, """
              |portal_pages(pt.liga.iptv.persistence.PortalPageEntity).
              | Expected:
              |""".trimMargin() + _infoPortalPages + """
              |
              | Found:
              |""".trimMargin() + _existingPortalPages)
        }
        val _columnsDiagnosticClears: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDiagnosticClears.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 1, null,
            1))
        _columnsDiagnosticClears.put("clearedAt", TableInfo.Column("clearedAt", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysDiagnosticClears: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDiagnosticClears: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDiagnosticClears: TableInfo = TableInfo("diagnostic_clears",
            _columnsDiagnosticClears, _foreignKeysDiagnosticClears, _indicesDiagnosticClears)
        val _existingDiagnosticClears: TableInfo = read(connection, "diagnostic_clears")
        if (!_infoDiagnosticClears.equals(_existingDiagnosticClears)) {
          return ValidationResult(false, """
              |diagnostic_clears(pt.liga.iptv.persistence.DiagnosticClearEntity).
              | Expected:
              |""".trimMargin() + _infoDiagnosticClears + """
              |
              | Found:
              |""".trimMargin() + _existingDiagnosticClears)
        }
        val _columnsM3uValidators: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // sourceId alone forms the key. encryptedMetadata and revision are required text columns
        // with no defaults.
        _columnsM3uValidators.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 1, null, 1))
        _columnsM3uValidators.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, 1))
        _columnsM3uValidators.put("encryptedMetadata", TableInfo.Column("encryptedMetadata", "TEXT",
            true, 0, null, 1))
        val _foreignKeysM3uValidators: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesM3uValidators: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoM3uValidators: TableInfo = TableInfo("m3u_validators", _columnsM3uValidators,
            _foreignKeysM3uValidators, _indicesM3uValidators)
        val _existingM3uValidators: TableInfo = read(connection, "m3u_validators")
        if (!_infoM3uValidators.equals(_existingM3uValidators)) {
          return ValidationResult(false, """
              |m3u_validators(pt.liga.iptv.persistence.M3uValidatorEntity).
              | Expected:
              |""".trimMargin() + _infoM3uValidators + """
              |
              | Found:
              |""".trimMargin() + _existingM3uValidators)
        }
        val _columnsSeriesMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // sourceId and seriesId take key positions 1 and 2. The other eight columns are required
        // and have no defaults.
        _columnsSeriesMetadata.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 1, null, 1))
        _columnsSeriesMetadata.put("seriesId", TableInfo.Column("seriesId", "TEXT", true, 2, null, 1))
        _columnsSeriesMetadata.put("titleGeneration", TableInfo.Column("titleGeneration", "TEXT",
            true, 0, null, 1))
        _columnsSeriesMetadata.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, 1))
        _columnsSeriesMetadata.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsSeriesMetadata.put("generation", TableInfo.Column("generation", "TEXT", true, 0, null,
            1))
        _columnsSeriesMetadata.put("episodes", TableInfo.Column("episodes", "INTEGER", true, 0, null,
            1))
        _columnsSeriesMetadata.put("seasons", TableInfo.Column("seasons", "INTEGER", true, 0, null,
            1))
        _columnsSeriesMetadata.put("playable", TableInfo.Column("playable", "INTEGER", true, 0, null,
            1))
        _columnsSeriesMetadata.put("error", TableInfo.Column("error", "TEXT", true, 0, null, 1))
        val _foreignKeysSeriesMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeriesMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeriesMetadata: TableInfo = TableInfo("series_metadata", _columnsSeriesMetadata,
            _foreignKeysSeriesMetadata, _indicesSeriesMetadata)
        val _existingSeriesMetadata: TableInfo = read(connection, "series_metadata")
        if (!_infoSeriesMetadata.equals(_existingSeriesMetadata)) {
          return ValidationResult(false, """
              |series_metadata(pt.liga.iptv.persistence.SeriesMetadataEntity).
              | Expected:
              |""".trimMargin() + _infoSeriesMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingSeriesMetadata)
        }
        // Reached only when all twelve comparisons above matched. A null message accompanies a
        // valid result.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The empty maps mean no full-text shadow tables and no views are tracked. Only the twelve names
   * listed are watched, so a table left out here would not produce change notices.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sources", "feeds", "categories",
        "contents", "programmes", "activity", "sync_attempts", "portal_categories", "portal_pages",
        "diagnostic_clears", "m3u_validators", "series_metadata")
  }

  /**
   * Deletes every row from the twelve tables and keeps the schema. The false argument tells
   * performClear that the schema has no foreign keys, which matches the empty foreign-key sets in
   * validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "sources", "feeds", "categories", "contents", "programmes", "activity",
        "sync_attempts", "portal_categories", "portal_pages", "diagnostic_clears", "m3u_validators",
        "series_metadata")
  }

  /**
   * Registers, under LigaDao, whatever converter classes LigaDao_Impl reports, so Room can check
   * that they were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LigaDao::class, LigaDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list and never reads autoMigrationSpecs, so no automatic migrations come from
   * this class.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reads the lazy field, so every call returns the same LigaDao_Impl created on first use.
   */
  public override fun dao(): LigaDao = ligaDao.value
}
