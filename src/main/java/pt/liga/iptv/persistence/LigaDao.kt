package pt.liga.iptv.persistence

import androidx.paging.PagingSource
import kotlinx.coroutines.flow.Flow

/**
 * The data-access object of LigaDatabase: sources, feeds, catalogue generations (categories and
 * contents), programmes, activity, sync attempts, portal paging state and diagnostics. Suspending
 * members run once; Flow and PagingSource members follow the tables they read.
 */
interface LigaDao {
    suspend fun saveSeriesMetadata(row: SeriesMetadataEntity)

    suspend fun saveM3uValidator(row: M3uValidatorEntity)

    suspend fun insertM3uCategories(rows: List<CategoryEntity>): List<Long>

    suspend fun savePortalPage(page: PortalPageEntity)

    suspend fun savePortalCategory(row: PortalCategoryEntity)

    suspend fun savePortalCategories(rows: List<PortalCategoryEntity>)

    suspend fun saveDiagnosticClear(row: DiagnosticClearEntity)

    suspend fun saveAttempt(attempt: SyncAttemptEntity)

    suspend fun insertCategories(categories: List<CategoryEntity>)

    suspend fun saveSource(source: SourceEntity)

    suspend fun saveFeed(feed: FeedEntity)

    suspend fun insertCategory(category: CategoryEntity)

    suspend fun insertContents(items: List<ContentEntity>)

    suspend fun insertProgrammes(items: List<ProgrammeEntity>)

    suspend fun saveActivity(activity: ActivityEntity)

    suspend fun runningAttemptSources(): List<String>

    suspend fun contentExists(generation: String, id: String): Boolean

    suspend fun sourceHasActivity(source: String): Boolean

    suspend fun seriesMetadata(source: String, series: String): SeriesMetadataEntity?

    fun seriesMetadataFlow(source: String, series: String): Flow<SeriesMetadataEntity?>

    suspend fun reclassifiedBookmarks(
        source: String,
        previous: String,
        target: String,
        after: String,
    ): List<ReclassifiedBookmark>

    suspend fun rootCount(generation: String): Int

    suspend fun titleCopySummary(generation: String): TitleCopySummary

    suspend fun rootPage(generation: String, offset: Int, limit: Int): List<ContentEntity>

    suspend fun liveIdPage(generation: String, after: String, limit: Int): List<ContentEntity>

    suspend fun previousTitleId(source: String, provider: String, category: String): String?

    suspend fun previousScopedEpisodes(
        generation: String,
        parent: String,
        seasonKey: String,
        season: Int,
        seasonId: String,
        provider: String,
        episode: Int,
        known: Boolean,
    ): List<ContentEntity>

    suspend fun seasonEpisodePage(
        generation: String,
        parent: String,
        seasonKey: String,
        season: Int,
        seasonId: String,
    ): List<ContentEntity>

    suspend fun hasEpisodeChild(generation: String, parent: String): Boolean

    suspend fun kindCategories(input: String, kind: String): List<CategoryEntity>

    suspend fun pendingSupportedTrees(generation: String): Boolean

    suspend fun hasPreviousTitleOrigin(source: String, origin: String, legacyKind: String): Boolean

    suspend fun conflictingTreeSeasons(generation: String): Int

    suspend fun duplicateTreeEpisodes(generation: String): Int

    suspend fun metadataSeasonGroups(generation: String): Int

    suspend fun activeSeasonGroups(source: String): Int

    suspend fun requestedAttemptSources(): List<String>

    suspend fun duplicateProviders(generation: String): Int

    suspend fun overlapsPreviousPortalPage(staging: String, target: String): Boolean

    suspend fun m3uValidator(source: String): M3uValidatorEntity?

    suspend fun legacyLiveIds(source: String): List<LegacyLiveId>

    suspend fun legacyTitleIds(source: String): List<LegacyTitleId>

    suspend fun globalCandidatePrefix(generation: String, category: String): List<ContentEntity>

    suspend fun globalCandidateRows(
        generation: String,
        category: String,
        provider: String,
    ): List<ContentEntity>

    suspend fun categoryContentCount(generation: String, category: String): Int

    suspend fun feedReferences(generation: String): Int

    suspend fun categoryExists(generation: String, category: String): Int

    suspend fun portalCategory(
        source: String,
        module: String,
        category: String,
    ): PortalCategoryEntity?

    fun portalCategoryFlow(
        source: String,
        module: String,
        category: String,
    ): Flow<PortalCategoryEntity?>

    suspend fun duplicatePortalPage(generation: String, digest: String): Int

    fun portalCategoriesFlow(source: String): Flow<List<PortalCategoryEntity>>

    suspend fun portalCategories(source: String): List<PortalCategoryEntity>

    suspend fun portalModuleCategories(source: String, module: String): List<PortalCategoryEntity>

    suspend fun completedPortalCategoryIds(source: String, module: String): List<String>

    suspend fun portalProgress(source: String, module: String): PortalProgressRow

    fun diagnosticClearedAt(source: String): Flow<Long?>

    suspend fun legacyPortalItem(source: String, provider: String, kind: String): ContentEntity?

    fun categoryContents(
        generation: String,
        category: String,
        hideAdult: Boolean,
    ): PagingSource<Int, ContentEntity>

    fun rootContents(generation: String, hideAdult: Boolean): PagingSource<Int, ContentEntity>

    fun attempts(source: String): Flow<List<SyncAttemptEntity>>

    fun attemptsAcrossSources(): Flow<List<SyncAttemptEntity>>

    suspend fun attemptSnapshot(source: String): List<SyncAttemptEntity>

    fun sources(): Flow<List<SourceEntity>>

    suspend fun sourceSnapshot(): List<SourceEntity>

    suspend fun source(id: String): SourceEntity?

    fun feeds(source: String): Flow<List<FeedEntity>>

    fun publishedSourceFeeds(): Flow<List<FeedEntity>>

    suspend fun feed(source: String, module: String): FeedEntity?

    fun feedFlow(source: String, module: String): Flow<FeedEntity?>

    suspend fun moduleFeeds(source: String): List<FeedEntity>

    suspend fun borrowedEpgFeeds(source: String): List<FeedEntity>

    suspend fun pendingIntegral(source: String): Boolean

    suspend fun epgGenerationUsedByAnotherSource(generation: String, source: String): Boolean

    fun categories(generation: String, hideAdult: Boolean): PagingSource<Int, CategoryEntity>

    fun contents(
        generation: String,
        category: String,
        query: String,
        hideAdult: Boolean,
    ): PagingSource<Int, ContentEntity>

    fun search(source: String, query: String, hideAdult: Boolean): PagingSource<Int, ContentEntity>

    fun activityContents(
        source: String,
        favourites: Boolean,
        hideAdult: Boolean,
    ): PagingSource<Int, ContentEntity>

    suspend fun recentByKind(
        source: String,
        kind: String,
        limit: Int,
        hideAdult: Boolean,
    ): List<ContentEntity>

    fun seasons(
        generation: String,
        parent: String,
        hideAdult: Boolean,
    ): PagingSource<Int, SeasonRow>

    fun episodes(
        generation: String,
        parent: String,
        season: Int,
        natural: Boolean,
        seasonKey: String,
        hideAdult: Boolean,
    ): PagingSource<Int, ContentEntity>

    suspend fun nextEpisode(
        generation: String,
        parent: String,
        season: Int,
        episode: Int,
        ordinal: Int,
        hideAdult: Boolean,
    ): ContentEntity?

    suspend fun activitySnapshotForBackup(): List<ActivityEntity>

    suspend fun activity(source: String, content: String): ActivityEntity?

    fun activityVersion(source: String): Flow<Int>

    suspend fun guide(
        generation: String,
        channel: String,
        now: Long,
        limit: Int,
    ): List<ProgrammeEntity>

    suspend fun guideWindow(
        generation: String,
        channel: String,
        fromMs: Long,
        untilMs: Long,
        limit: Int,
    ): List<ProgrammeEntity>

    suspend fun epgChannelsById(live: String, generation: String): Int

    suspend fun epgChannelsByName(live: String, generation: String): Int

    suspend fun epgChannelsUnmatched(live: String, generation: String): Int

    suspend fun currentProgramme(generation: String, channel: String, now: Long): ProgrammeEntity?

    suspend fun nextProgramme(generation: String, channel: String, now: Long): ProgrammeEntity?

    suspend fun next(generation: String, ordinal: Int, hideAdult: Boolean): ContentEntity?

    suspend fun previous(generation: String, ordinal: Int, hideAdult: Boolean): ContentEntity?

    suspend fun treeMaxOrdinal(generation: String, parent: String): Int

    suspend fun orphanedGenerations(): List<String>

    suspend fun orphanedPageOnlyGenerations(): List<String>

    suspend fun syncGenerationReferences(source: String): List<String>

    suspend fun sourceFeeds(source: String): List<FeedEntity>

    suspend fun categoryCount(generation: String): Int

    suspend fun count(generation: String): Int

    suspend fun episodeCount(generation: String): Int

    suspend fun seasonCount(generation: String): Int

    suspend fun activeMetadataCount(source: String, kind: String): Int

    suspend fun feedPage(source: String, prefix: String, after: String): List<FeedEntity>

    suspend fun programmeCount(generation: String): Int

    suspend fun playbackPage(
        generation: String,
        kind: String,
        limit: Int,
        offset: Int,
    ): List<PlaybackVerificationRow>

    suspend fun categorySnapshot(generation: String): List<CategoryEntity>

    suspend fun relatedInCategory(
        generation: String,
        category: String,
        kind: String,
        exclude: String,
        limit: Int,
    ): List<ContentEntity>

    suspend fun categoryName(generation: String, category: String): String?

    suspend fun page(generation: String, offset: Int, limit: Int): List<ContentEntity>

    suspend fun playbackVerificationPage(
        generation: String,
        afterId: String,
        limit: Int,
    ): List<PlaybackVerificationRow>

    suspend fun interruptSeriesMetadata()

    suspend fun deleteSeriesMetadata(source: String)

    suspend fun markConfirmedAdultM3uSeries(generation: String)

    suspend fun copyKind(input: String, target: String, kind: String, offset: Int)

    suspend fun copyTree(input: String, target: String, parent: String)

    suspend fun confirmProvidedSeasonNumbers(generation: String)

    suspend fun deleteFeed(source: String, module: String)

    suspend fun deletePortalModule(source: String, module: String)

    suspend fun copyIntegralCategory(staging: String, target: String, offset: Int)

    suspend fun moveIntegralCategory(staging: String, target: String, offset: Int): Int

    suspend fun deleteM3uValidator(source: String)

    suspend fun deletePortalPages(generation: String)

    suspend fun cleanOrphanPortalPages()

    suspend fun commitGlobalCategory(staging: String, target: String, category: String)

    suspend fun deletePortalCategories(source: String)

    suspend fun deleteDiagnosticClear(source: String)

    suspend fun pruneAttempts(source: String)

    suspend fun interruptAttempts(now: Long)

    suspend fun deleteAttempts(source: String)

    suspend fun cleanOrphanContents()

    suspend fun cleanOrphanCategories()

    suspend fun cleanOrphanProgrammes()

    suspend fun restoreClearProgrammes()

    suspend fun restoreClearContents()

    suspend fun restoreClearCategories()

    suspend fun restoreClearPortalPages()

    suspend fun restoreClearPortalCategories()

    suspend fun restoreClearFeeds()

    suspend fun restoreClearAttempts()

    suspend fun restoreClearSeriesMetadata()

    suspend fun restoreClearM3uValidators()

    suspend fun restoreClearDiagnostics()

    suspend fun restoreClearActivity()

    suspend fun restoreClearSources()

    suspend fun carryElapsedEpg(previous: String, target: String, cutoff: Long, now: Long)

    suspend fun deleteTreeRows(generation: String, parent: String)

    suspend fun deleteUnconfirmedSeasonRows(generation: String, source: String, parent: String)

    suspend fun deleteContents(generation: String)

    suspend fun deleteCategories(generation: String)

    suspend fun deleteProgrammes(generation: String)

    suspend fun deleteSource(source: String)

    suspend fun deleteFeeds(source: String)

    suspend fun deleteActivities(source: String)

    suspend fun updatePlayback(generation: String, id: String, playback: String)
}
