/*
 * Draws the TV settings screen and a TV search screen. The settings composable collects the view
 * model's flows, builds per-source summaries and a diagnostic report, and shows the page chosen in
 * `vm.settingsSection` as one lazy list. Dialogs for adding, editing and removing lists, clearing
 * diagnostics, showing the ID, portal or relay transfer and local backups are each opened by a
 * remembered flag. A list action sets the flag, the dialog's close callback clears it, and the
 * dialogs are drawn after the panel so they sit over it. Small top-level helpers read or write a
 * `State`, map server text to a badge and map module codes to labels.
 */
package pt.liga.iptv.ui.v2

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.liga.iptv.LigaApplication
import pt.liga.iptv.backup.LocalBackupManagerV2
import pt.liga.iptv.backup.NumericBackupTransferV2
import pt.liga.iptv.backup.PortalOfflineBackupClientV2
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.BuildConfig
import pt.liga.iptv.portal.NumericDeviceIdStoreV2
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalApiClient
import pt.liga.iptv.portal.PortalDeviceIdStore
import pt.liga.iptv.portal.PortalDeviceKeyStore
import pt.liga.iptv.portal.PortalDeviceSenderV1
import pt.liga.iptv.portal.PortalReceiverControllerV1
import pt.liga.iptv.portal.RelayReceiverV1
import pt.liga.iptv.portal.RelaySenderV1
import pt.liga.iptv.repository.DiagnosticReport
import pt.liga.iptv.ui.Destination
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.SettingsSection
import pt.liga.iptv.ui.SourceDialog
import pt.liga.iptv.update.LigaUpdateState
import pt.liga.iptv.update.ligaOtaIsVerifying
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.SyncAttemptEntity
import pt.liga.iptv.repository.SyncStatus
import pt.liga.iptv.ui.BrowseSelection
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.imePadding
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import pt.liga.iptv.domain.safeSourceLabel

/**
 * `onOpenRail` is only checked for null, in the compact-layout test below. `onOpenMenu` adds a
 * menu button to the header only when it is non-null.
 */
@Composable
fun TvSettingsScreen(vm: LigaViewModel, onOpenRail: (() -> Unit)?, onOpenMenu: (() -> Unit)? = null) {
    val sources by vm.sources.collectAsStateWithLifecycle()
    val selection by vm.selection.collectAsStateWithLifecycle()
    val feeds by vm.feeds.collectAsStateWithLifecycle()
    val publishedSourceFeeds by vm.publishedSourceFeeds.collectAsStateWithLifecycle()
    // Grouping runs again only when the published feed list changes. Each source card then looks
    // up its own feeds by id, and a source with no entry gets an empty list.
    val feedsBySource = remember(publishedSourceFeeds) {
        publishedSourceFeeds.groupBy { it.sourceId }
    }
    val attempts by vm.attempts.collectAsStateWithLifecycle()
    val allSourceAttempts by vm.allSourceAttempts.collectAsStateWithLifecycle()
    val allSyncStatuses by vm.allSyncStatuses.collectAsStateWithLifecycle()
    val syncFailures by vm.backgroundSyncFailures.collectAsStateWithLifecycle()
    val clearedAt by vm.clearedAt.collectAsStateWithLifecycle()
    val syncing by vm.syncStatus.collectAsStateWithLifecycle()
    val backgroundSyncStatuses by vm.repository.statuses.collectAsStateWithLifecycle()
    val pendingSyncSources by vm.requestedSources.collectAsStateWithLifecycle()
    val serverStates by vm.serverState.collectAsStateWithLifecycle()
    val hideAdult by vm.hideAdult.collectAsStateWithLifecycle()
    val resume by vm.resumeEnabled.collectAsStateWithLifecycle()
    val defaultEpg by vm.defaultEpgUrl.collectAsStateWithLifecycle()
    var defaultEpgDraft by remember { mutableStateOf<String?>(null) }
    val page by vm.settingsSection.collectAsStateWithLifecycle()
    // Pairs of id and `configurationRevision`. Because the effect below is keyed on these pairs,
    // it restarts when a source is added or removed and also when one source's revision changes
    // with the same ids. For example, `(a,1)` becoming `(a,2)` runs verification again.
    val sourceIdentities = remember(sources) { sources.map { it.id to it.configurationRevision } }
    // Verification runs only while the LISTS page is shown, and it receives the ids without their
    // revisions.
    LaunchedEffect(page, sourceIdentities) {
        if (page == SettingsSection.LISTS) vm.verifySourcesInSettings(sourceIdentities.map { it.first })
    }
    var showFullLog by remember { mutableStateOf(false) }
    val settingsListState = rememberLazyListState()
    // One list state is shared by every page, so without this scroll a new page would open at the
    // previous page's offset.
    LaunchedEffect(page) { settingsListState.scrollToItem(0) }
    var sourceDetailsExpanded by remember { mutableStateOf(false) }
    val source = selection.source
    // Selecting another source collapses the details block, so it never opens already expanded for
    // a source the user did not expand.
    LaunchedEffect(source) { sourceDetailsExpanded = false }
    // `removing` and `editing` hold the entity whose dialog is open, with null meaning closed.
    // `editConfig` is filled later by `prepareSourceEdit`, and the edit dialog waits until both
    // `editing` and `editConfig` are set.
    var removing by remember { mutableStateOf<SourceEntity?>(null) }
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<SourceEntity?>(null) }
    var editConfig by remember { mutableStateOf<SourceConfig?>(null) }
    var clearing by remember { mutableStateOf(false) }
    var relaySendOpen by remember { mutableStateOf(false) }
    var relayReceiveOpen by remember { mutableStateOf(false) }
    var numericPairingOpen by remember { mutableStateOf(false) }
    var numericPortalSendOpen by remember { mutableStateOf(false) }
    var numericPortalReceiveOpen by remember { mutableStateOf(false) }
    var localBackupsOpen by remember { mutableStateOf(false) }
    // Tied to this composition, so coroutines started here (the update check and the relay
    // receiver) are cancelled when the screen leaves composition.
    val relayScope = rememberCoroutineScope()
    // Each flag is derived from its origin string being non-blank. Portal numeric transfer also
    // needs the identity flag, and relay transfer is offered only when the identity flag is false,
    // so the DEVICES page shows at most one of the two transfer groups.
    val identityEnabled = "https://liga-identity-v2.example".isNotBlank()
    val portalNumericEnabled = identityEnabled && "https://liga-portal.example".isNotBlank()
    val relayEnabled = BuildConfig.RELAY_ORIGIN.isNotBlank() && !identityEnabled
    val context = LocalContext.current
    // Null when the application object is not a `LigaApplication`. The screen then reads a
    // remembered default `LigaUpdateState` instead, and the whole update block on the GENERAL page
    // is skipped.
    val updates = remember(context) { (context.applicationContext as? LigaApplication)?.updates }
    val updateFallback = remember { MutableStateFlow(LigaUpdateState()) }
    val state = updates?.state ?: updateFallback
    val updateState by state.collectAsStateWithLifecycle()
    // True only during the `downloading` phase, and only for the steps that `ligaOtaIsVerifying`
    // accepts.
    val verifyingUpdate = updateState.phase == "downloading" && ligaOtaIsVerifying(updateState.step)
    var otaClock by remember { mutableStateOf(0L) }
    // Keyed on the phase, so a phase change cancels the loop. A phase other than `downloading`
    // returns at once, so the clock ticks only while a download runs.
    LaunchedEffect(updateState.phase) {
        if (updateState.phase != "downloading") return@LaunchedEffect
        while (true) {
            delay(1_000)
            // Milliseconds from the monotonic clock. For example, a `nanoTime` of 5_000_000_000
            // gives 5000.
            otaClock = System.nanoTime() / 1_000_000L
        }
    }
    var publicPortalId by remember { mutableStateOf<String?>(null) }
    var portalIdUnavailable by remember { mutableStateOf(false) }
    // The device ID is read (or made) on the IO dispatcher. An exception sets portalIdUnavailable;
    // until it resolves the pairing dialog keeps showing its "preparing" text.
    LaunchedEffect(context) {
        try { publicPortalId = withContext(Dispatchers.IO) { PortalDeviceIdStore(context).getOrCreate() } } catch (_: Exception) { portalIdUnavailable = true }
    }
    val clipboard = LocalClipboardManager.current
    // Null when `selection.source` matches no loaded source. The filter on the next line and every
    // "current source" action depend on this lookup.
    val currentSource = sources.firstOrNull { it.id == selection.source }
    val sourceAttempts = attempts.filter { it.sourceId == currentSource?.id }
    // Built from every source's attempts, statuses, queued ids and live errors, not only those of
    // the selected source, with `selected` marking which one is chosen.
    val overview = DiagnosticReport.sourceOverview(
        sourceIds = sources.map { it.id },
        selected = selection.source,
        attempts = allSourceAttempts,
        statuses = allSyncStatuses,
        queued = pendingSyncSources,
        liveErrors = syncFailures,
    )
    // A null `clearedAt` is passed as 0. The same default goes to the server and playback reports
    // below.
    val report = DiagnosticReport.format(
        protocol = currentSource?.protocol,
        attempts = sourceAttempts,
        clearedAt = clearedAt ?: 0L,
        overview = overview,
    )
    // Joined in a fixed order: source report, server report, playback report, then the update
    // summary, or the literal "OTA: indisponível" when there is no update manager. With no source
    // selected, the reports get an empty id. The string is rebuilt on every recomposition, so copy
    // and view always use current data.
    val fullReport = report + "\n" + vm.serverReport(currentSource?.id.orEmpty(), clearedAt ?: 0L) + "\n" + vm.playbackReport(currentSource?.id.orEmpty(), clearedAt ?: 0L) + "\n" + (updates?.diagnosticSummary() ?: "OTA: indisponível")
    BoxWithConstraints(Modifier.fillMaxSize().background(LigaDesign.ink)) {
    // Compact when narrower than 700dp, or when there is no rail callback and the height is under
    // 500dp. For example, 960×540 with a rail is not compact, while 960×480 without a rail is.
    val tvSettingsCompact = maxWidth < 700.dp || (onOpenRail == null && maxHeight < 500.dp)
    // The panel is at most 880dp wide and is centred at the top, so wide screens get margins on
    // both sides.
    val settingsPanelWidth = minOf(maxWidth, 880.dp)
    Column(
        Modifier
            .width(settingsPanelWidth)
            .fillMaxHeight()
            .align(Alignment.TopCenter)
            .padding(horizontal = if (tvSettingsCompact) 16.dp else LigaDesign.gutter)
            .testTag("liga-settings-panel"),
    ) {
        Row(
            Modifier.fillMaxWidth().height(if (tvSettingsCompact) 48.dp else 52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LigaAction("Voltar", { vm.navigate(Destination.TV) })
            Text("Definições", Modifier.padding(start = 12.dp), color = LigaDesign.text, style = if (tvSettingsCompact) LigaDesign.heading.copy(fontSize = 20.sp) else LigaDesign.heading)
            Spacer(Modifier.weight(1f))
            if (onOpenMenu != null) LigaHeaderMenuButton(onOpenMenu)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .testTag("liga-settings-tabs"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One chip per `SettingsSection` entry, in declaration order. A click writes
            // `vm.settingsSection` directly, and the new value comes back as `page`, which
            // restarts the effects keyed on `page` (scroll reset and verification).
            SettingsSection.entries.forEach { section ->
                val selected = page == section
                FilterChip(selected, { vm.settingsSection.value = section }, { Text(section.name.lowercase()) }, Modifier.heightIn(min = 44.dp).testTag("settings-tab-${section.name.lowercase()}"))
            }
        }
        // The page description is left out in compact mode to save vertical space.
        if (!tvSettingsCompact) Text(page.description, Modifier.padding(bottom = 6.dp), color = LigaDesign.muted, style = LigaDesign.caption)
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("liga-settings-list"),
            state = settingsListState,
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(if (tvSettingsCompact) 6.dp else 8.dp),
        ) {
            // The page branches are separate `if` blocks on the same `page` value, so exactly one
            // section's items (or, for GENERAL, two blocks) are added to the list.
            if (page == SettingsSection.LISTS) {
                item { Text("Listas", color = LigaDesign.text, style = LigaDesign.heading) }
                item { LigaAction("Adicionar lista", { adding = true }) }
                // An empty source list shows this hint here and a second hint after the cards.
                if (sources.isEmpty()) {
                    item { Text("Ainda não há listas.", color = LigaDesign.muted, style = LigaDesign.caption) }
                }
                // The `source:` prefix keeps these keys distinct from the `feed:` keys added later
                // in the same list, and keying by id keeps each card's state tied to its source
                // when the list reorders.
                items(sources, key = { "source:" + it.id }) { entity ->
                    val status = serverStates[entity.id] ?: backgroundSyncStatuses[entity.id]?.toString() ?: if (entity.id in pendingSyncSources) "pendente" else ""
                    Column {
                        val source = entity
                        val sourceFeeds = feedsBySource[entity.id].orEmpty()
                        // `associateBy` keeps the last feed for each module, so a module that
                        // appears twice shows only the later feed's count.
                        val moduleFeeds = sourceFeeds.associateBy { it.module }
                        // The warning shown is the first feed in list order whose error is not
                        // blank, and the count below includes it.
                        val warning = sourceFeeds.firstOrNull { it.error.isNotBlank() }
                        val warningCount = sourceFeeds.count { it.error.isNotBlank() }
                        // The badge is based only on `serverStates`, so it can read "Não
                        // verificado" while the subtitle shows a background sync status.
                        val serverBadge = sourceServerBadge(serverStates[entity.id])
                        val subtitle = status
                        Box(Modifier.fillMaxWidth()) {
                            // The source card: name, server status (dot + label + "· subtitle"), the TV/Filmes
                            // and Séries/EPG counts and the first warning. The warning text adds "Mais N
                            // aviso(s)" only when warningCount > 1, where N = warningCount - 1 because the
                            // warning shown is one of them. For example, warningCount 3 gives "Mais 2 aviso(s)".
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                // Nome da fonte
                                androidx.compose.material3.Text(
                                    text = safeSourceLabel(source.name, source.protocol),
                                    style = LigaDesign.body,
                                    color = LigaDesign.text,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Status do servidor: bolinha colorida + rótulo + "· subtitle"
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    Box(Modifier
                                        .size(10.dp)
                                        .background(serverBadge.second, CircleShape)
                                        .semantics { contentDescription = serverBadge.first }
                                        .testTag("settings-source-online-dot-${source.id}"))
                                    androidx.compose.material3.Text(
                                        text = serverBadge.first,
                                        modifier = Modifier.testTag("settings-source-online-${source.id}"),
                                        style = LigaDesign.caption,
                                        color = serverBadge.second,
                                    )
                                    // An empty subtitle still draws the leading "· ".
                                    androidx.compose.material3.Text(
                                        text = "· $subtitle",
                                        modifier = Modifier.testTag("settings-source-sync-state"),
                                        style = LigaDesign.caption,
                                        color = LigaDesign.muted,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // Contagens (duas linhas: TV/Filmes e Séries/EPG)
                                if (sourceFeeds.isEmpty()) {
                                    androidx.compose.material3.Text(
                                        text = "Ainda sem cache sincronizada",
                                        style = LigaDesign.caption,
                                        color = LigaDesign.muted,
                                    )
                                } else {
                                    // A missing module counts as 0, so a source with only a LIVE
                                    // feed reads "TV n · Filmes 0".
                                    androidx.compose.material3.Text(
                                        text = "TV ${moduleFeeds["LIVE"]?.itemCount ?: 0} · Filmes ${moduleFeeds["MOVIES"]?.itemCount ?: 0}",
                                        modifier = Modifier.testTag("settings-source-counts-${source.id}"),
                                        style = LigaDesign.caption,
                                        color = LigaDesign.muted,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    androidx.compose.material3.Text(
                                        text = "Séries ${moduleFeeds["SERIES"]?.itemCount ?: 0} · EPG ${moduleFeeds["EPG"]?.itemCount ?: 0}",
                                        style = LigaDesign.caption,
                                        color = LigaDesign.muted,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // Aviso de erro: "$module: $error" + "Mais N aviso(s)"
                                warning?.let { feed ->
                                    androidx.compose.material3.Text(
                                        text = "${sourceModuleLabel(feed.module)}: ${feed.error}" +
                                            if (warningCount > 1) " · Mais ${warningCount - 1} aviso(s)" else "",
                                        modifier = Modifier.testTag("settings-source-warning-${source.id}"),
                                        style = LigaDesign.caption,
                                        color = LigaDesign.error,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // `editConfig` is cleared first so the dialog cannot open with another
                            // source's config before `prepareSourceEdit` delivers this one's.
                            LigaAction("Editar", { editConfig = null; editing = entity })
                            LigaAction("Remover", { removing = entity })
                            // Only the source's id is used, to refresh that source.
                            LigaAction("Actualizar", { vm.refreshSource(entity.id) })
                        }
                    }
                }
                item {
                    // The item is always added, but it stays empty when no source is selected.
                    if (currentSource != null) LigaAction(if (sourceDetailsExpanded) "Ocultar detalhes" else "Ver detalhes", { sourceDetailsExpanded = !sourceDetailsExpanded })
                }
                if (sources.isEmpty()) {
                    item { Text("Adiciona uma lista para começar.", color = LigaDesign.muted, style = LigaDesign.caption) }
                }
                // The expanded block lists `vm.feeds` by module name only. An empty list shows a
                // single hint instead.
                if (sourceDetailsExpanded && currentSource != null) {
                    if (feeds.isEmpty()) {
                        item { Text("Sem feeds nesta lista.", color = LigaDesign.muted, style = LigaDesign.caption) }
                    }
                    items(feeds, key = { "feed:" + it.module }) { feed ->
                        Text("${feed.module}", color = LigaDesign.muted, style = LigaDesign.caption)
                    }
                }
                item {
                    // A null draft means "not edited", so the field shows the saved URL. The first
                    // keystroke makes the draft the source of the text. Saving sends the draft and
                    // resets it to null, so the field follows the saved value again.
                    val epgDraft = defaultEpgDraft ?: defaultEpg.orEmpty()
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(epgDraft, { defaultEpgDraft = it }, Modifier.fillMaxWidth(), label = { Text("EPG predefinido") }, singleLine = true)
                        LigaAction("Guardar EPG", {
                            vm.setDefaultEpgUrl(epgDraft)
                            defaultEpgDraft = null
                        })
                    }
                }
                item {
                    // Uses the same verification call as opening the page, limited to the selected
                    // source's id. Nothing is shown when no source is selected.
                    currentSource?.let { selected -> LigaAction("Sincronizar agora", { vm.verifySourcesInSettings(listOf(selected.id)) }) }
                }
            }
            if (page == SettingsSection.GENERAL) {
                item { Text("Reprodução", color = LigaDesign.text, style = LigaDesign.heading) }
                // `hideAdult` is nullable, and null is treated as "not hiding". It shows
                // "Ocultar…", and a click sends `null != true`, which is true.
                item { LigaAction(if (hideAdult == true) "Mostrar conteúdo adulto" else "Ocultar conteúdo adulto", { vm.setHideAdult(hideAdult != true) }) }
                item { LigaAction(if (resume) "Desactivar retoma" else "Activar retoma", { vm.setResumeEnabled(!resume) }) }
            }
            if (page == SettingsSection.ADVANCED) {
                item { Text("Diagnóstico", color = LigaDesign.text, style = LigaDesign.heading) }
                item { Text("Relatório técnico das listas e da reprodução.", color = LigaDesign.muted, style = LigaDesign.caption) }
                item {
                    // The copy and clear diagnostic actions. In compact mode they stack at full
                    // width; otherwise they sit side by side.
                if (tvSettingsCompact) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Keyed on the report, so a click copies the text shown now, not the report captured
                        // at first composition.
                        val copyReport = remember(clipboard, fullReport, vm) {
                            {
                                clipboard.setText(AnnotatedString(fullReport))
                                vm.message.value = "Diagnóstico copiado."
                            }
                        }
                        LigaAction("Copiar diagnóstico", onClick = copyReport, modifier = Modifier.fillMaxWidth())
                        // No keys are needed, since the lambda only sets a flag that is captured
                        // as state.
                        val openClearConfirmation = remember {
                            { clearing = true }
                        }
                        // Disabled with no selected source or while `syncing` is non-null, so the
                        // log cannot be cleared during a sync.
                        LigaAction(
                            "Limpar diagnóstico",
                            onClick = openClearConfirmation,
                            enabled = currentSource != null && syncing == null,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val copyReport = remember(clipboard, fullReport, vm) {
                            {
                                clipboard.setText(AnnotatedString(fullReport))
                                vm.message.value = "Diagnóstico copiado."
                            }
                        }
                        LigaAction("Copiar diagnóstico", onClick = copyReport)
                        val openClearConfirmation = remember {
                            { clearing = true }
                        }
                        LigaAction(
                            "Limpar diagnóstico",
                            onClick = openClearConfirmation,
                            enabled = currentSource != null && syncing == null,
                        )
                    }
                }
                }
                item { LigaAction(if (showFullLog) "Ocultar registo" else "Ver registo completo", { showFullLog = !showFullLog }) }
                // The full text is the same `fullReport` that the copy action puts on the
                // clipboard.
                item { if (showFullLog) Text(fullReport, color = LigaDesign.muted, style = LigaDesign.caption) }
            }
            // A second GENERAL block, placed after the ADVANCED block. Since only one page is
            // active, its items simply follow the playback items on the GENERAL page.
            if (page == SettingsSection.GENERAL) {
                if (updates != null) {
                    item { Text("Actualizações", color = LigaDesign.text, style = LigaDesign.heading) }
                    item { Text("Estado: ${updateState.phase}", color = LigaDesign.muted, style = LigaDesign.caption) }
                    // The check button is hidden while downloading. The check runs in `relayScope`
                    // and is cancelled if the screen leaves composition.
                    if (updateState.phase != "downloading") {
                        item { LigaAction("Procurar actualizações", { relayScope.launch { updates.checkNow(userRequested = true) } }) }
                    }
                    // The version line appears only for a positive `versionCode` in one of the
                    // four listed phases.
                    if (updateState.versionCode > 0L && listOf("available", "downloading", "ready", "error").contains(updateState.phase)) {
                        item { Text("Versão ${updateState.versionCode}", color = LigaDesign.muted, style = LigaDesign.caption) }
                    }
                    // `&&` binds tighter than `||`, so this reads as `available` OR (`error` AND
                    // `versionCode > 0`). For example, phase `available` with `versionCode` 0
                    // still shows "Descarregar".
                    if (updateState.phase == "available" || updateState.phase == "error" && updateState.versionCode > 0L) {
                        item { LigaAction("Descarregar", { updates.startDownload() }) }
                    }
                    // The step is shown both during a download and after an error, and only when a
                    // version is known.
                    if (listOf("downloading", "error").contains(updateState.phase) && updateState.versionCode > 0L) {
                        item { Text("Passo: ${updateState.step}", color = LigaDesign.muted, style = LigaDesign.caption) }
                    }
                    if (updateState.phase == "downloading") {
                        item { Text("A descarregar a versão ${updateState.versionCode}", color = LigaDesign.muted, style = LigaDesign.caption) }
                        item { Text(if (verifyingUpdate) "A verificar o pacote..." else "Transferência em curso.", color = LigaDesign.muted, style = LigaDesign.caption) }
                        if (verifyingUpdate) {
                            item { Text("A verificar: ${updateState.step}", color = LigaDesign.muted, style = LigaDesign.caption) }
                        }
                        // Cancelling goes through `dismiss()`. The phase change it produces also
                        // stops the clock loop above.
                        item { LigaAction("Cancelar", { updates.dismiss() }) }
                    }
                    if (updateState.phase == "ready") {
                        item {
                            // The context is passed as an `Activity` or null. A non-null string
                            // returned by `install` is shown as the screen message.
                            val installUpdate = remember(updates, context, vm) {
                                {
                                    val message = updates.install(context as? Activity)
                                    if (message != null) {
                                        vm.message.value = message
                                    }
                                }
                            }
                            LigaAction(
                                "Instalar actualização",
                                installUpdate,
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("settings-install-update"),
                                primary = true,
                            )
                        }
                    }
                    item { Text("As actualizações são verificadas antes de instalar.", color = LigaDesign.muted, style = LigaDesign.caption) }
                }
                item { Text("Sobre", color = LigaDesign.text, style = LigaDesign.heading) }
                item { Text("LIGA", color = LigaDesign.muted, style = LigaDesign.caption) }
                item { Text("Leitor de listas IPTV.", color = LigaDesign.muted, style = LigaDesign.caption) }
            }
            // DEVICES page: either the ID LIGA group or the transfer group, then local backups,
            // which are always offered.
            if (page == SettingsSection.DEVICES) {
                if (identityEnabled) {
                    item { Text("ID LIGA", color = LigaDesign.text, style = LigaDesign.heading) }
                    item { Text(if (portalNumericEnabled) "Envia e recebe listas com o ID LIGA." else "Associa este aparelho com o ID LIGA.", color = LigaDesign.muted, style = LigaDesign.caption) }
                    item { LigaAction("Mostrar ID LIGA", { numericPairingOpen = true }) }
                    if (portalNumericEnabled) {
                        item { LigaAction("Enviar listas", { numericPortalSendOpen = true }) }
                        item {
                            LigaAction("Receber listas", {
                                // Receiving needs the device ID resolved by the effect above.
                                // Until then a message is shown and no dialog opens.
                                if (publicPortalId == null) vm.message.value = "Activa primeiro o ID LIGA nas Definições." else numericPortalReceiveOpen = true
                            })
                        }
                    }
                } else {
                    item { Text("Transferência", color = LigaDesign.text, style = LigaDesign.heading) }
                    if (relayEnabled) {
                        item { Text("Envia listas para outro aparelho.", color = LigaDesign.muted, style = LigaDesign.caption) }
                        item { LigaAction("Enviar listas", { relaySendOpen = true }) }
                        item {
                            LigaAction("Receber listas", {
                                if (publicPortalId == null) vm.message.value = "Activa primeiro o ID LIGA nas Definições." else relayReceiveOpen = true
                            })
                        }
                    } else {
                        item { Text("Transferência entre aparelhos indisponível.", color = LigaDesign.muted, style = LigaDesign.caption) }
                    }
                }
                item { Text("Cópias de segurança", color = LigaDesign.text, style = LigaDesign.heading) }
                item { LigaAction("Cópias locais", { localBackupsOpen = true }) }
                item { Text("As cópias ficam guardadas neste aparelho.", color = LigaDesign.muted, style = LigaDesign.caption) }
            }
        }
    }
    }
    // `publicPortalId` is read on each recomposition, so the waiting dialog changes to the real
    // one as soon as the ID loads. If loading threw, the waiting dialog shows the failure text
    // instead.
    if (identityEnabled && numericPairingOpen) {
        val portalId = publicPortalId
        if (portalId == null) {
            AlertDialog(
                onDismissRequest = { numericPairingOpen = false },
                confirmButton = { TextButton(onClick = { numericPairingOpen = false }) { Text("OK") } },
                title = { Text("ID LIGA") },
                text = { Text(if (portalIdUnavailable) "Não foi possível carregar a identidade local deste aparelho." else "A preparar a identidade local deste aparelho...", color = LigaDesign.muted, style = LigaDesign.caption) },
            )
        }
        // The portal identity dialog is used when portal numeric transfer is enabled, otherwise
        // the plain pairing dialog. Both close by clearing the same flag.
        portalId?.let { resolved -> if (portalNumericEnabled) PortalNumericIdentityDialogV2(context, resolved, "https://liga-identity-v2.example", "https://liga-portal.example") { numericPairingOpen = false } else NumericDevicePairingDialogV2(context, resolved, "https://liga-identity-v2.example") { numericPairingOpen = false } }
    }
    if (localBackupsOpen) {
        // Created when the dialog opens and dropped when it closes, since this block then leaves
        // composition.
        val backupManager = remember(context, vm.repository) { LocalBackupManagerV2(context, vm.repository) }
        // `runCatching` turns a failing `cached()` into null, which disables both remote options
        // below.
        val assignedId = remember(context, localBackupsOpen) { runCatching { NumericDeviceIdStoreV2(context).cached() }.getOrNull() }
        // `remoteBackup` needs identity without portal transfer, while `portalBackup` needs portal
        // transfer. Because the two conditions differ on `portalNumericEnabled`, at most one of
        // them is non-null.
        val remoteBackup = if (identityEnabled && !portalNumericEnabled && assignedId != null && publicPortalId != null) {
            // `checkNotNull` is needed because `publicPortalId` is a delegated `var` and Kotlin
            // does not smart-cast it after the null check.
            remember(backupManager, assignedId, publicPortalId) {
                NumericBackupTransferV2(
                    NumericIdentityApiV2("https://liga-identity-v2.example"),
                    PortalDeviceKeyStore(checkNotNull(publicPortalId)),
                    backupManager.local,
                    assignedId,
                )
            }
        } else null
        val portalBackup = if (portalNumericEnabled && assignedId != null && publicPortalId != null) {
            remember(backupManager, assignedId, publicPortalId) {
                PortalOfflineBackupClientV2(
                    "https://liga-portal.example",
                    PortalDeviceKeyStore(checkNotNull(publicPortalId)),
                    assignedId,
                    backupManager.local,
                )
            }
        } else null
        // Passes the current selection and playback settings along with the backup clients, and
        // closes by clearing the flag.
        LocalBackupsDialogV2(backupManager, vm, remoteBackup, portalBackup, selection.source, hideAdult == true, resume, defaultEpg) { localBackupsOpen = false }
    }
    if (portalNumericEnabled && numericPortalSendOpen) {
        val portalId = publicPortalId
        // The sender is null while the device ID is unresolved. Keying on `portalId` builds it
        // once the ID appears.
        val sender = remember(vm.repository, portalId) {
            val portalClient = PortalApiClient("https://liga-portal.example", numericDestinations = true)
            val portalKeyStore = publicPortalId?.let { PortalDeviceKeyStore(it) }
            portalKeyStore?.let { PortalDeviceSenderV1(vm.repository, portalClient, it) }
        }
        // Re-read on each opening, because closing removes this block and its remembered value.
        val assignedId = remember(numericPortalSendOpen) { runCatching { NumericDeviceIdStoreV2(context).cached() }.getOrNull() }
        // If the sender or assigned ID is missing, the effect closes the flag on the next frame
        // and shows the activation message instead of a dialog.
        if (sender != null && assignedId != null) PortalNumericSendDialogV2(sources, assignedId, sender) { numericPortalSendOpen = false }
        else { LaunchedEffect(Unit) { numericPortalSendOpen = false; vm.message.value = "Activa primeiro o ID LIGA nas Definições." } }
    }
    if (portalNumericEnabled && numericPortalReceiveOpen) {
        val ownPortalId = remember(numericPortalReceiveOpen) { runCatching { NumericDeviceIdStoreV2(context).cached() }.getOrNull() }
        val portalId = publicPortalId
        // While either ID is missing the dialog closes and a message is shown.
        if (ownPortalId != null && portalId != null) {
            // Rebuilt only when either ID or the repository changes. Imports go through the
            // repository's `portalSourceImporter`.
            val receiver = remember(ownPortalId, portalId, vm.repository) {
                PortalReceiverControllerV1(
                    PortalApiClient("https://liga-portal.example", numericDestinations = true),
                    PortalDeviceKeyStore(portalId),
                    vm.repository.portalSourceImporter(),
                    ownPortalId,
                )
            }
            // The current list count is passed to the inbox dialog, which closes by clearing the
            // flag.
            PortalInboxDialogV1(ownPortalId, sources.size, receiver) { numericPortalReceiveOpen = false }
        } else { LaunchedEffect(Unit) { numericPortalReceiveOpen = false; vm.message.value = "Activa primeiro o ID LIGA nas Definições." } }
    }
    // The relay sender is remembered per repository and uses the build's relay origin.
    if (relayEnabled && relaySendOpen) RelaySendDialogV1(sources, remember(vm.repository) { RelaySenderV1(vm.repository, BuildConfig.RELAY_ORIGIN) }) { relaySendOpen = false }
    if (relayEnabled && relayReceiveOpen) {
        // With no device ID resolved, nothing is drawn and the flag stays set until the ID
        // arrives.
        publicPortalId?.let { portalId ->
            val relayReceiver = remember(portalId, vm.repository) { RelayReceiverV1(BuildConfig.RELAY_ORIGIN, PortalDeviceKeyStore(portalId), vm.repository.portalSourceImporter(), relayScope) }
            RelayReceiveDialogV1(sources.size, relayReceiver) { relayReceiveOpen = false }
        }
    }
    // The dialog closes only from `addSource`'s completion callback, so it stays open while the
    // add runs.
    if (adding) SourceDialog(null, { adding = false }) { name, config -> vm.addSource(name, config) { adding = false } }
    editing?.let { entity ->
        LaunchedEffect(entity) { vm.prepareSourceEdit(entity) { editConfig = it } }
        editConfig?.let { initial ->
            SourceDialog(entity to initial, { editing = null; editConfig = null }) { name, config -> vm.editSource(entity, name, config) { editing = null; editConfig = null } }
        }
    }
    // Confirming deletes by id and closes. Cancelling or dismissing only clears `removing`.
    removing?.let { source -> AlertDialog(onDismissRequest = { removing = null }, confirmButton = { TextButton({ vm.deleteSource(source.id); removing = null }) { Text("Remover") } }, dismissButton = { TextButton({ removing = null }) { Text("Cancelar") } }, title = { Text("Remover lista") }, text = { Text("Esta lista será removida deste aparelho.") }) }
    // Confirming clears the diagnostics and closes the dialog.
    if (clearing) AlertDialog(onDismissRequest = { clearing = false }, confirmButton = { TextButton({ vm.clearDiagnostics(); clearing = false }) { Text("Limpar") } }, dismissButton = { TextButton({ clearing = false }) { Text("Cancelar") } }, title = { Text("Limpar diagnóstico") }, text = { Text("O registo de diagnóstico será apagado.") })
}

/**
 * Each `read…` and `write…` helper below only returns or sets the `.value` of the state it is
 * given. None of them adds logic of its own.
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

private fun readClearedAt(clearedAt: State<Long?>): Long? = clearedAt.value

fun readSyncing(syncing: State<SyncStatus?>): SyncStatus? = syncing.value

fun readBackgroundSyncStatuses(
    backgroundSyncStatuses: State<Map<String, SyncStatus>>
): Map<String, SyncStatus> = backgroundSyncStatuses.value

fun readPendingSyncSources(pendingSyncSources: State<Set<String>>): Set<String> = pendingSyncSources.value

fun readServerStates(serverStates: State<Map<String, String>>): Map<String, String> =
    serverStates.value

fun readHideAdult(hideAdult: State<Boolean?>): Boolean? = hideAdult.value

fun readResume(resume: State<Boolean>): Boolean = resume.value

fun readDefaultEpg(defaultEpg: State<String>): String = defaultEpg.value

fun readDefaultEpgDraft(defaultEpgDraft: MutableState<String>): String = defaultEpgDraft.value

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

/**
 * Mirrors the inline add flow: the dialog flag is cleared only from `addSource`'s completion
 * callback.
 */
private fun onAddSource(
    vm: LigaViewModel,
    adding: MutableState<Boolean>,
    name: String,
    config: SourceConfig
) {
    vm.addSource(name, config) { writeAdding(adding, false) }
}

/**
 * Clears both `editing` and `editConfig` once `editSource` completes, matching the inline edit
 * flow.
 */
private fun onEditSource(
    vm: LigaViewModel,
    source: SourceEntity,
    editing: MutableState<SourceEntity?>,
    editConfig: MutableState<SourceConfig?>,
    name: String,
    updated: SourceConfig
) {
    vm.editSource(source, name, updated) {
        writeEditing(editing, null)
        writeEditConfig(editConfig, null)
    }
}

/**
 * A full-width heading at 18sp with a little space above and below.
 */
@Composable
fun SectionTitle(title: String) {
    Text(
        title,
        color = LigaDesign.text,
        style = LigaDesign.heading.copy(fontSize = 18.sp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 4.dp),
    )
}

/**
 * The label takes the remaining width and is cut to one line, so the switch always sits at the
 * row's end. The row is at least 52dp tall.
 */
@Composable
private fun SettingSwitch(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = LigaDesign.text,
            style = LigaDesign.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Converte o texto de estado do servidor (pelo seu prefixo) no rótulo e na
 * cor do distintivo mostrado no cartão da fonte.
 */
fun sourceServerBadge(serverState: String?): Pair<String, Color> =
    when {
        // Prefix checks: "Servidor disponível…" gives Online in mint, "Servidor indisponível…"
        // gives Offline in the error colour, "A verificar servidor…" gives "A verificar". Null or
        // any other text gives "Não verificado".
        serverState?.startsWith("Servidor disponível") == true -> "Online" to LigaDesign.mint
        serverState?.startsWith("Servidor indisponível") == true -> "Offline" to LigaDesign.error
        serverState?.startsWith("A verificar servidor") == true -> "A verificar" to LigaDesign.muted
        else -> "Não verificado" to LigaDesign.muted
    }

/**
 * Unknown module codes are returned unchanged.
 */
private fun sourceModuleLabel(module: String): String =
    when (module) {
        "MOVIES" -> "Filmes"
        "SERIES" -> "Séries"
        "EPG" -> "EPG"
        "LIVE" -> "TV ao vivo"
        else -> module
    }

/**
 * `destructive` only changes the content colour to the error colour. The button is at least 44dp
 * tall, with narrow side padding so the small one-line label fits.
 */
@Composable
private fun SourceCardAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = if (destructive) LigaDesign.error else LigaDesign.text,
            disabledContentColor = LigaDesign.muted,
        ),
        border = BorderStroke(1.dp, LigaDesign.line.copy(alpha = 0.7f)),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
    ) {
        Text(
            label,
            style = LigaDesign.caption.copy(fontSize = 11.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// The TvSearchScreen composable draws the search header with its back action
// and the search field with its hint.
@Composable
fun TvSearchScreen(
    vm: LigaViewModel,
    onOpenRail: (() -> Unit)? = null,
    onOpenMenu: (() -> Unit)? = null,
) {
    // `selection.query` drives both the display surface and the text field, so both show the same
    // text.
    val selection by vm.selection.collectAsStateWithLifecycle()
    // One focus requester is shared by the surface's click and the field, which links the two.
    val focusRequester = remember { FocusRequester() }
    Column(
        Modifier
            .fillMaxSize()
            .background(LigaDesign.ink)
            .padding(horizontal = LigaDesign.gutter),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().height(52.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LigaAction("Voltar", { vm.navigate(Destination.TV) })
            Text("Pesquisa", Modifier.padding(start = 14.dp), style = LigaDesign.heading, color = LigaDesign.text)
            Spacer(Modifier.weight(1f))
            if (onOpenMenu != null) LigaHeaderMenuButton(onOpenMenu)
        }
        Column(
            Modifier.fillMaxWidth().imePadding().padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Clicking the surface moves focus to the text field, which opens the keyboard.
            LigaFocusSurface(
                { focusRequester.requestFocus() },
                Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) {
                // A blank query shows the hint, otherwise the query itself on one line.
                Text(
                    if (selection.query.isBlank()) "Pesquisar nesta fonte (OK para abrir o teclado)" else selection.query,
                    Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    style = LigaDesign.body,
                    color = LigaDesign.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Each keystroke goes to `vm.search`, and the field's value comes back from
            // `selection.query`, so the text always round-trips through the view model.
            OutlinedTextField(
                value = selection.query,
                onValueChange = { vm.search(it) },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                label = { Text("Pesquisar") },
                singleLine = true,
            )
            Text(
                "Os resultados funcionais chegam no incremento D. A pesquisa consulta apenas a cache local.",
                color = LigaDesign.muted,
                style = LigaDesign.caption,
            )
        }
    }
}
