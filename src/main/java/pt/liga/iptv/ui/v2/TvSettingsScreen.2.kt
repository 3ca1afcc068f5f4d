package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.persistence.SyncAttemptEntity
import pt.liga.iptv.repository.SyncStatus
import pt.liga.iptv.ui.BrowseSelection
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.SettingsSection
import pt.liga.iptv.update.LigaUpdateState

/**
 * Each read helper returns State.value. Called during composition, that read subscribes the
 * calling composable, so it recomposes whenever the state changes. Called outside composition, it
 * returns a one-off value with no subscription.
 */
private fun readSources(sources: State<List<SourceEntity>>): List<SourceEntity> = sources.value

fun readSelection(selection: State<BrowseSelection>): BrowseSelection = selection.value

private fun readFeeds(feeds: State<List<FeedEntity>>): List<FeedEntity> = feeds.value

private fun readPublishedSourceFeeds(
    publishedSourceFeeds: State<List<FeedEntity>>
): List<FeedEntity> = publishedSourceFeeds.value

private fun readAttempts(attempts: State<List<SyncAttemptEntity>>): List<SyncAttemptEntity> = attempts.value

private fun readAllSourceAttempts(
    allSourceAttempts: State<List<SyncAttemptEntity>>
): List<SyncAttemptEntity> = allSourceAttempts.value

private fun readAllSyncStatuses(
    allSyncStatuses: State<Map<String, SyncStatus>>
): Map<String, SyncStatus> = allSyncStatuses.value

private fun readSyncFailures(syncFailures: State<Map<String, String>>): Map<String, String> = syncFailures.value

/**
 * Null is a possible value, so callers must handle it before doing any time arithmetic with the
 * result.
 */
private fun readClearedAt(clearedAt: State<Long?>): Long? = clearedAt.value

fun readSyncing(syncing: State<SyncStatus?>): SyncStatus? = syncing.value

fun readBackgroundSyncStatuses(
    backgroundSyncStatuses: State<Map<String, SyncStatus>>
): Map<String, SyncStatus> = backgroundSyncStatuses.value

fun readPendingSyncSources(pendingSyncSources: State<Set<String>>): Set<String> = pendingSyncSources.value

fun readServerStates(serverStates: State<Map<String, String>>): Map<String, String> =
    serverStates.value

/**
 * The value is nullable, so callers must handle null apart from true and false rather than folding
 * it into either.
 */
fun readHideAdult(hideAdult: State<Boolean?>): Boolean? = hideAdult.value

fun readResume(resume: State<Boolean>): Boolean = resume.value

fun readDefaultEpg(defaultEpg: State<String>): String = defaultEpg.value

fun readDefaultEpgDraft(defaultEpgDraft: MutableState<String>): String = defaultEpgDraft.value

/**
 * Write helpers assign the MutableState directly, and any composable that read the same state is
 * scheduled to recompose. Nothing is checked here, so callers own any validation of the value.
 */
fun writeDefaultEpgDraft(defaultEpgDraft: MutableState<String>, value: String) {
    defaultEpgDraft.value = value
}

private fun readPage(page: State<SettingsSection>): SettingsSection = page.value

fun readShowFullLog(showFullLog: MutableState<Boolean>): Boolean = showFullLog.value

fun writeShowFullLog(showFullLog: MutableState<Boolean>, value: Boolean) {
    showFullLog.value = value
}

fun readSourceDetailsExpanded(sourceDetailsExpanded: MutableState<Boolean>): Boolean =
    sourceDetailsExpanded.value

fun writeSourceDetailsExpanded(sourceDetailsExpanded: MutableState<Boolean>, value: Boolean) {
    sourceDetailsExpanded.value = value
}

private fun readRemoving(removing: MutableState<SourceEntity?>): SourceEntity? = removing.value

fun writeRemoving(removing: MutableState<SourceEntity?>, entity: SourceEntity?) {
    removing.value = entity
}

private fun readAdding(adding: MutableState<Boolean>): Boolean = adding.value

fun writeAdding(adding: MutableState<Boolean>, value: Boolean) {
    adding.value = value
}

private fun readEditing(editing: MutableState<SourceEntity?>): SourceEntity? = editing.value

fun writeEditing(editing: MutableState<SourceEntity?>, entity: SourceEntity?) {
    editing.value = entity
}

private fun readEditConfig(editConfig: MutableState<SourceConfig?>): SourceConfig? = editConfig.value

fun writeEditConfig(editConfig: MutableState<SourceConfig?>, config: SourceConfig?) {
    editConfig.value = config
}

private fun readClearing(clearing: MutableState<Boolean>): Boolean = clearing.value

fun writeClearing(clearing: MutableState<Boolean>, value: Boolean) {
    clearing.value = value
}

private fun readRelaySendOpen(relaySendOpen: MutableState<Boolean>): Boolean = relaySendOpen.value

fun writeRelaySendOpen(relaySendOpen: MutableState<Boolean>, value: Boolean) {
    relaySendOpen.value = value
}

private fun readRelayReceiveOpen(relayReceiveOpen: MutableState<Boolean>): Boolean =
    relayReceiveOpen.value

fun writeRelayReceiveOpen(relayReceiveOpen: MutableState<Boolean>, value: Boolean) {
    relayReceiveOpen.value = value
}

private fun readNumericPairingOpen(numericPairingOpen: MutableState<Boolean>): Boolean =
    numericPairingOpen.value

fun writeNumericPairingOpen(numericPairingOpen: MutableState<Boolean>, value: Boolean) {
    numericPairingOpen.value = value
}

private fun readNumericPortalSendOpen(
    numericPortalSendOpen: MutableState<Boolean>
): Boolean = numericPortalSendOpen.value

fun writeNumericPortalSendOpen(
    numericPortalSendOpen: MutableState<Boolean>,
    value: Boolean
) {
    numericPortalSendOpen.value = value
}

private fun readNumericPortalReceiveOpen(
    numericPortalReceiveOpen: MutableState<Boolean>
): Boolean = numericPortalReceiveOpen.value

fun writeNumericPortalReceiveOpen(
    numericPortalReceiveOpen: MutableState<Boolean>,
    value: Boolean
) {
    numericPortalReceiveOpen.value = value
}

private fun readLocalBackupsOpen(localBackupsOpen: MutableState<Boolean>): Boolean =
    localBackupsOpen.value

fun writeLocalBackupsOpen(localBackupsOpen: MutableState<Boolean>, value: Boolean) {
    localBackupsOpen.value = value
}

fun readUpdateState(updateState: State<LigaUpdateState>): LigaUpdateState =
    updateState.value

fun readOtaClock(otaClock: MutableState<Long>): Long = otaClock.value

private fun writeOtaClock(otaClock: MutableState<Long>, value: Long) {
    otaClock.value = value
}

/**
 * A null id and the unavailable flag live in separate states, so null alone does not show whether
 * the id is unavailable.
 */
fun readPublicPortalId(publicPortalId: MutableState<String?>): String? =
    publicPortalId.value

private fun writePublicPortalId(publicPortalId: MutableState<String?>, value: String?) {
    publicPortalId.value = value
}

private fun readPortalIdUnavailable(portalIdUnavailable: MutableState<Boolean>): Boolean =
    portalIdUnavailable.value

private fun writePortalIdUnavailable(
    portalIdUnavailable: MutableState<Boolean>,
    value: Boolean
) {
    portalIdUnavailable.value = value
}

private fun onAddSource(
    vm: LigaViewModel,
    adding: MutableState<Boolean>,
    name: String,
    config: SourceConfig
) {
    // The add form is closed only inside this callback, so it stays open until the view model
    // calls back. If the add never completes, adding stays true and the form remains on screen.
    vm.addSource(name, config) { writeAdding(adding, false) }
}

private fun onEditSource(
    vm: LigaViewModel,
    source: SourceEntity,
    editing: MutableState<SourceEntity?>,
    editConfig: MutableState<SourceConfig?>,
    name: String,
    updated: SourceConfig
) {
    // The edited source and its config are reset together in one callback, so a later edit never
    // opens with the config left from the previous source. As with adding, the editor stays open
    // until the view model calls back.
    vm.editSource(source, name, updated) {
        writeEditing(editing, null)
        writeEditConfig(editConfig, null)
    }
}

@Composable
fun SectionTitle(title: String) {
    // With 12 dp above and 4 dp below, the heading sits closer to the content that follows than to
    // the section before it.
    Text(
        title,
        color = LigaDesign.text,
        style = LigaDesign.heading.copy(fontSize = 18.sp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 4.dp),
    )
}
