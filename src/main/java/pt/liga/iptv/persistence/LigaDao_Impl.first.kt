/*
 * Builds the insert side of the DAO. The init block stores the RoomDatabase, then creates one
 * EntityInsertAdapter per entity type. Each adapter pairs an INSERT OR REPLACE statement with a
 * bind method that copies the entity's properties into the statement's '?' slots. The column list
 * in each SQL string fixes the slot order, and bind must follow it index by index, starting at 1.
 * Nullable properties are written as SQL NULL and Boolean properties as the integers 1 and 0, so
 * code that reads these tables has to map them back the same way.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds the database and twelve insert adapters, all assigned once in init. The adapters are
 * anonymous objects with no fields of their own, so one adapter can bind any number of rows one
 * after another without carrying anything from one row to the next.
 */
@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_WITH_TYPE_PARAMETERS_WARNING")
class LigaDao_Impl(
  __db: RoomDatabase,
) : LigaDao {
  private val __db: RoomDatabase

  /**
   * With INSERT OR REPLACE, a new row that collides with an existing one on a uniqueness
   * constraint replaces that row instead of failing. Saving the same key twice therefore keeps
   * only the values from the second save.
   */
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

  /**
   * The database is assigned before the adapters are built. Each adapter below depends only on its
   * own SQL and entity, so the order of the assignments in this block has no effect on behaviour.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSeriesMetadataEntity = object : EntityInsertAdapter<SeriesMetadataEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `series_metadata` (`sourceId`,`seriesId`,`titleGeneration`,`revision`,`state`,`generation`,`episodes`,`seasons`,`playable`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Slots 1 to 10 follow the column list above, from sourceId first to error last. A column
      // added to the SQL needs a bind call at the matching index here, or every later slot shifts
      // by one.
      protected override fun bind(statement: SQLiteStatement, entity: SeriesMetadataEntity) {
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.seriesId)
        statement.bindText(3, entity.titleGeneration)
        statement.bindText(4, entity.revision)
        statement.bindText(5, entity.state)
        statement.bindText(6, entity.generation)
        // Int counts are widened to Long because SQLiteStatement binds integers only through
        // bindLong. Widening an Int never changes its value.
        statement.bindLong(7, entity.episodes.toLong())
        statement.bindLong(8, entity.seasons.toLong())
        statement.bindLong(9, entity.playable.toLong())
        statement.bindText(10, entity.error)
      }
    }
    // The six slots follow the column list, sourceId first and generation last.
    this.__insertAdapterOfM3uValidatorEntity = object : EntityInsertAdapter<M3uValidatorEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `m3u_validators` (`sourceId`,`etag`,`lastModified`,`updatedAtMillis`,`expectedSize`,`generation`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: M3uValidatorEntity) {
        statement.bindText(1, entity.sourceId)
        // etag and lastModified are optional. Each one is checked separately and stored as SQL
        // NULL when it is null, rather than as text.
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
        // updatedAtMillis is already a Long and is bound as it is; expectedSize is an Int widened
        // for slot 5.
        statement.bindLong(4, entity.updatedAtMillis)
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
        // SQLite has no Boolean type, so complete is stored as 1 for true and 0 for false in slot
        // 6.
        val _tmp: Int = if (entity.complete) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // A null total or pages stays NULL in the row instead of becoming 0. A reader can then
        // tell an absent count from a count of zero.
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
        // Unlike the other text columns of this row, sourceId may be null, and it is then stored
        // as SQL NULL in slot 2.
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
        // A null finishedAtMillis is stored as NULL. startedAtMillis is required and is always
        // bound as a number.
        val _tmpFinishedAtMillis: Long? = entity.finishedAtMillis
        if (_tmpFinishedAtMillis == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpFinishedAtMillis)
        }
        statement.bindText(6, entity.message)
      }
    }
    // Nine slots follow the column list, from id first to requiresCredentialRestore last.
    this.__insertAdapterOfSourceEntity = object : EntityInsertAdapter<SourceEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sources` (`id`,`kind`,`displayName`,`endpointFingerprint`,`activeGeneration`,`candidateGeneration`,`readModelVersion`,`updatedAtMillis`,`requiresCredentialRestore`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.displayName)
        statement.bindText(4, entity.endpointFingerprint)
        statement.bindText(5, entity.activeGeneration)
        // candidateGeneration may be null and is then stored as NULL; activeGeneration is always
        // bound as text.
        val _tmpCandidateGeneration: String? = entity.candidateGeneration
        if (_tmpCandidateGeneration == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCandidateGeneration)
        }
        statement.bindLong(7, entity.readModelVersion.toLong())
        statement.bindLong(8, entity.updatedAtMillis)
        // requiresCredentialRestore becomes 1 or 0 in the last slot.
        val _tmp: Int = if (entity.requiresCredentialRestore) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
    // This statement has eleven slots, the most of any adapter in this block. The slot numbers
    // below must stay aligned with the column list whenever a field changes.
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
        // complete fills slot 9 and isLive fills slot 11, each as 1 or 0; loadedAtMillis sits
        // between them in slot 10.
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
        // isReplay becomes 1 or 0 in slot 8, the last column.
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
        // Each of the four optional fields is checked on its own, so any mix of them can be NULL
        // in the stored row. For example, a programme with only startMillis and nowTitle set
        // stores NULL in slots 5 and 7.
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
        // sortOrder is an Int widened to Long for the last slot.
        statement.bindLong(6, entity.sortOrder.toLong())
      }
    }
  }
}
