/*
 * Builds a TV replay screen where the user picks a channel from a paged list and one of the last
 * three days, then plays a programme that has already aired. The chosen channel feeds an
 * availability check, and a positive result triggers guide loading in the view model. The guide
 * row is then filtered by replayDayProgrammes and shown by ReplayProgrammeList, whose clicks go to
 * vm.playReplay. The explicit channel and day offset are local state that resets whenever the
 * selection source changes. Layout switches between a side-by-side and a stacked arrangement at
 * 720 dp of width.
 */
package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.playback.isGuideArchiveCandidate
import pt.liga.iptv.playback.rememberGuideNow
import pt.liga.iptv.ui.BrowseSelection
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.LigaViewModel
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.font.FontWeight
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Portuguese (Portugal) locale, so the weekday names on the day chips and the month names in the
 * list header come out in Portuguese.
 */
private val ptReplay = Locale("pt", "PT")

/** Programas reproduzíveis do dia pedido (até seis dias atrás), sem
 * duplicados por canal e início, do mais recente para o mais antigo.
 */
internal fun replayDayProgrammes(
    source: List<ProgrammeEntity>,
    offset: Int,
    today: LocalDate,
    zone: ZoneId,
    now: Long,
    supported: Boolean,
): List<ProgrammeEntity> {
    // Short-circuits before any window or archive work, so an offset of -7 or +1, or a channel
    // without replay, gives an empty list.
    if (!supported || offset !in -6..0) return emptyList()
    // Membership in the day comes from this window's contains check, which is built from the
    // offset, the given today and the zone.
    val window = epgDayWindow(offset, today, zone)
    // Deduplication runs after both filters and keeps the first programme per channel and start.
    // The descending sort puts the latest broadcast first. The channelId:startsAt keys in
    // ReplayProgrammeList rely on that pair being unique.
    return source
        .asSequence()
        .filter { window.contains(it) }
        .filter { isGuideArchiveCandidate(it, now, supported) }
        .distinctBy { it.channelId to it.startsAt }
        .sortedByDescending { it.startsAt }
        .toList()
}

@Composable
fun TvReplayScreen(vm: LigaViewModel, onBack: () -> Unit) {
    val channels = vm.guideChannels.collectAsLazyPagingItems()
    val guides by vm.guideProgrammes.collectAsStateWithLifecycle()
    val selection by vm.selection.collectAsStateWithLifecycle()
    // Both pieces of state are keyed on selection.source, so switching source forgets the explicit
    // channel and returns the day to -1, which is yesterday.
    var explicitChannel by remember(selection.source) { mutableStateOf<ContentEntity?>(null) }
    var dayOffset by remember(selection.source) { mutableIntStateOf(-1) }
    // With no explicit choice, the first paged channel is used, giving null while the list is
    // empty or item 0 is still a placeholder.
    val channel = explicitChannel ?: if (channels.itemCount > 0) channels[0] else null
    val now = rememberGuideNow()

    // Limpa as janelas do guia sempre que a origem muda.
    LaunchedEffect(selection.source) { vm.clearGuideWindows() }

    // Keyed on the channel's source, id and generation, so any of them changing reruns the check.
    val canReplay by produceState(
        initialValue = false,
        key1 = channel?.sourceId,
        key2 = channel?.id,
        key3 = channel?.generation,
    ) {
        // Resets to false before asking again, so a previous channel's true does not linger while
        // the new channel's answer is computed.
        value = false
        value = channel?.let { vm.replayAvailableFor(it) } ?: false
    }
    // O offset faz parte da chave: cada dia carrega a sua própria janela.
    LaunchedEffect(channel?.sourceId, channel?.id, channel?.generation, dayOffset, canReplay) {
        // canReplay is part of the effect's keys, so this block reruns and loads once the
        // availability check flips to true. Nothing is loaded for channels that do not announce
        // replay.
        if (channel != null && canReplay) {
            vm.loadGuideWindow(channel)
            vm.loadArchivedGuideDay(channel, dayOffset)
        }
    }
    // Builds the row for the current channel from the collected guide state. No channel means an
    // empty list.
    val programmes = channel?.let { vm.guideRow(it, guides) }.orEmpty()
    // Dividing now by 15 000 buckets time into 15-second slots, so the filter reruns at most once
    // per slot unless other keys change. For example, now = 30 000 and now = 44 999 both give key
    // 2.
    val archived = remember(programmes, dayOffset, canReplay, now / 15_000L) {
        replayDayProgrammes(
            source = programmes,
            offset = dayOffset,
            today = LocalDate.now(),
            zone = ZoneId.systemDefault(),
            now = now,
            supported = canReplay,
        )
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(LigaDesign.ink)) {
        // At 720 dp or wider the channels and programmes sit side by side with a 24 dp gutter.
        // Narrower screens stack them with a 12 dp gutter.
        val wide = maxWidth >= 720.dp
        val gutter = if (wide) 24.dp else 12.dp
        Column(Modifier.fillMaxSize().padding(horizontal = gutter)) {
            Row(Modifier.fillMaxWidth().heightIn(min = 62.dp), verticalAlignment = Alignment.CenterVertically) {
                LigaAction("‹ TV", onBack)
                Column(Modifier.weight(1f).padding(start = 14.dp)) {
                    Text("Replay", color = LigaDesign.text, style = LigaDesign.heading)
                    Text(
                        "Arquivo dos canais · programas já emitidos",
                        color = LigaDesign.muted, style = LigaDesign.caption,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
            }
            // Escolha do dia de arquivo.
            LazyRow(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Index 0, 1, 2 maps to offsets 0, -1, -2 (today, yesterday, the day before). That
                // is fewer days than the -6 that replayDayProgrammes accepts.
                items(3) { index ->
                    val offset = -index
                    val label = LocalDate.now().plusDays(offset.toLong())
                        .format(DateTimeFormatter.ofPattern("EEE d", ptReplay))
                    // A chip is highlighted when its offset equals dayOffset, so with the default
                    // of -1 the second chip starts selected.
                    LigaAction(label, { dayOffset = offset }, Modifier, dayOffset == offset)
                }
            }
            if (wide) {
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Wide layout: a vertical channel column takes 30% of the width and the
                    // programme list takes 70%.
                    ReplayChannelList(
                        channels = channels,
                        active = channel,
                        artworkFor = vm::artworkRowState,
                        onChoose = { explicitChannel = it },
                        modifier = Modifier.weight(0.30f).fillMaxHeight(),
                        vertical = true,
                    )
                    ReplayProgrammeList(
                        channel = channel,
                        programmes = archived,
                        available = canReplay,
                        onPlay = vm::playReplay,
                        modifier = Modifier.weight(0.70f).fillMaxHeight(),
                        offset = dayOffset,
                    )
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    // Narrow layout: a horizontal channel strip 84 dp tall, with the programme
                    // list taking all remaining height through weight(1f).
                    ReplayChannelList(
                        channels = channels,
                        active = channel,
                        artworkFor = vm::artworkRowState,
                        onChoose = { explicitChannel = it },
                        modifier = Modifier.fillMaxWidth().height(84.dp),
                        vertical = false,
                    )
                    Spacer(Modifier.height(8.dp))
                    ReplayProgrammeList(
                        channel = channel,
                        programmes = archived,
                        available = canReplay,
                        onPlay = vm::playReplay,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        offset = dayOffset,
                    )
                }
            }
        }
    }
}

@Composable
private fun ReplayChannelList(channels: LazyPagingItems<ContentEntity>, active: ContentEntity?, artworkFor: (ContentEntity) -> StateFlow<Bitmap?>, onChoose: (ContentEntity) -> Unit, modifier: Modifier, vertical: Boolean) {
    val count = channels.itemCount
    // Keys combine source, generation and id, so the same id from another source or generation is
    // a distinct item.
    val key = channels.itemKey { "${it.sourceId}:${it.generation}:${it.id}" }
    if (vertical) {
        LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(bottom = 20.dp)) {
            // The count includes placeholders for pages not yet loaded. Indexing a placeholder is
            // what asks the pager to load it.
            items(count, key = key) { index ->
                // Items that are still loading render nothing.
                val channel = channels[index] ?: return@items
                // Selection compares ids only, as in the horizontal branch. Artwork is collected
                // from the per-channel StateFlow, so the card redraws when the bitmap arrives.
                ReplayChannelCard(
                    channel = channel,
                    selected = active?.id == channel.id,
                    artwork = artworkFor(channel).collectAsState().value,
                    onClick = remember(onChoose, channel) {
                        { onChoose(channel) }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp),
                )
            }
        }
    } else {
        LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(7.dp), contentPadding = PaddingValues(end = 12.dp)) {
            items(count, key = key) { index ->
                // Items that are still loading render nothing.
                val channel = channels[index] ?: return@items
                // Only the modifier differs from the vertical list. Selection is matched by id, and
                // the click lambda is remembered per onChoose and channel.
                ReplayChannelCard(
                    channel = channel,
                    selected = active?.id == channel.id,
                    artwork = artworkFor(channel).collectAsState().value,
                    onClick = remember(onChoose, channel) {
                        { onChoose(channel) }
                    },
                    modifier = Modifier.width(166.dp).fillMaxHeight(),
                )
            }
        }
    }
}

@Composable
private fun ReplayChannelCard(channel: ContentEntity, selected: Boolean, artwork: Bitmap?, onClick: () -> Unit, modifier: Modifier) {
    LigaFocusSurface(onClick, modifier, selected, selected) {
        Row(Modifier.fillMaxSize().padding(horizontal = 9.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Without a bitmap the image slot is skipped entirely and the name takes the whole
            // row.
            artwork?.let {
                Image(
                    bitmap = it.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.size(width = 40.dp, height = 33.dp).padding(end = 5.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            Text(channel.name, modifier = Modifier.weight(1f), color = LigaDesign.text, style = LigaDesign.body, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}

@Composable
private fun ReplayProgrammeList(channel: ContentEntity?, programmes: List<ProgrammeEntity>, available: Boolean, onPlay: (ContentEntity, ProgrammeEntity) -> Unit, modifier: Modifier, offset: Int) {
    // The header date is recomputed from LocalDate.now() on each recomposition, independently of
    // the date used for filtering.
    val date = LocalDate.now().plusDays(offset.toLong())
    Column(modifier) {
        Text(
            date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", ptReplay)),
            modifier = Modifier.padding(bottom = 6.dp), color = LigaDesign.text, style = LigaDesign.heading,
        )
        // The channel name is shown above every state, including the empty ones.
        channel?.let { Text(it.name, modifier = Modifier.padding(bottom = 10.dp), color = LigaPalette.accent, style = LigaDesign.caption) }
        when {
            // Checks run in order: no channel, then no replay, then an empty day. A channel
            // without replay therefore shows its own message, even though replayDayProgrammes also
            // returns empty for it.
            channel == null -> ReplayEmpty("Seleccione um canal de televisão.")
            !available -> ReplayEmpty("Este canal não anuncia replay. O arquivo não pode ser garantido.")
            programmes.isEmpty() -> ReplayEmpty("Sem programas reproduzíveis neste dia. O operador pode não ter arquivo ou EPG para este período.")
            else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 22.dp)) {
                // These keys are unique only because replayDayProgrammes removed duplicates by
                // channel and start, and duplicate keys in a LazyColumn throw.
                items(programmes, key = { "${it.channelId}:${it.startsAt}" }) { programme ->
                    LigaFocusSurface(onClick = { onPlay(channel, programme) }, modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "${SimpleDateFormat("HH:mm", ptReplay).format(Date(programme.startsAt))} – ${SimpleDateFormat("HH:mm", ptReplay).format(Date(programme.endsAt))}",
                            color = LigaPalette.accent,
                            style = LigaDesign.caption,
                        )
                        Spacer(Modifier.weight(1f))
                        Text("VER REPLAY", color = LigaPalette.accent, style = LigaDesign.caption)
                    }
                    Text(programme.title, color = LigaDesign.text, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2, style = LigaDesign.body)
                    // Blank descriptions are skipped, so a card then holds only the time row and
                    // the title.
                    if (programme.description.isNotBlank()) {
                        Text(programme.description, color = LigaDesign.muted, overflow = TextOverflow.Ellipsis, maxLines = 2, style = LigaDesign.caption)
                    }
                }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReplayEmpty(message: String) {
    // Centred horizontally, 30 dp below the header, in the muted colour used by every empty state
    // on this screen.
    Box(Modifier.fillMaxWidth().padding(top = 30.dp), contentAlignment = Alignment.Center) {
        Text(message, color = LigaDesign.muted, style = LigaDesign.body)
    }
}
