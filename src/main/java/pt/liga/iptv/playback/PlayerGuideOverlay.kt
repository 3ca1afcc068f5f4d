/*
 * Draws the channel guide over the video and keeps a clock for it. The overlay builds one to three
 * day shortcuts with playerGuideDays and opens on today. It cuts the guide to programmes that
 * overlap the chosen local day and scrolls to the programme on air. Tapping a row calls back to
 * return to live or to watch an archived programme. The 30 s clock from rememberGuideNow decides
 * which row is on air and which rows are past, and the selected shortcut decides which day is
 * shown and which archive offset is requested.
 */
package pt.liga.iptv.playback

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.v2.LigaAction
import pt.liga.iptv.ui.v2.LigaDesign
import pt.liga.iptv.ui.v2.LigaFocusSurface

/** The wall clock for guide screens, in epoch milliseconds, moved on every 30 s while shown. */
@Composable
internal fun rememberGuideNow(): Long {
    // produceState runs the loop only while the caller is in composition, and ends it when the
    // caller leaves, so the infinite loop stops with the screen.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(30_000)
            value = System.currentTimeMillis()
        }
    }
    return now
}

/**
 * Today, and with an archive also yesterday and the day before, oldest first. Only days that the
 * archive serves carry an offset to load.
 */
internal fun playerGuideDays(archiveSupported: Boolean, today: LocalDate): List<GuideDayShortcut> =
    (if (archiveSupported) -2..0 else 0..0).map { offset ->
        GuideDayShortcut(
            heading = when (offset) {
                -2 -> "Anteontem"
                -1 -> "Ontem"
                else -> "Hoje"
            },
            label = today.plusDays(offset.toLong()).format(DateTimeFormatter.ofPattern("EEE d", Locale("pt", "PT"))),
            archiveOffset = if (archiveSupported) offset else null,
        )
    }

/**
 * Guia do canal sobreposto ao vídeo: dias de arquivo, programas do dia escolhido, ver um programa
 * passado e voltar ao directo.
 */
@Composable
internal fun PlayerGuideOverlay(
    channel: String,
    logo: Bitmap?,
    guide: List<ProgrammeEntity>,
    archiveSupported: Boolean,
    playingReplay: Boolean,
    onClose: () -> Unit,
    onWatchProgramme: (ProgrammeEntity) -> Unit,
    onReturnToLive: () -> Unit,
    onDay: (Int) -> Unit,
) {
    val now = rememberGuideNow()
    // This is read on each recomposition. After midnight, a new value of today rebuilds days, and
    // the remembered selection resets to the new today.
    val today = LocalDate.now()
    val days = remember(archiveSupported, today) { playerGuideDays(archiveSupported, today) }
    // Opens on today, the last shortcut.
    var selected by remember(days) { mutableIntStateOf(days.lastIndex) }
    val day = days[selected]
    // Each archived day is asked for when it is shown; the view model asks once per attempt and day.
    LaunchedEffect(day.archiveOffset) { day.archiveOffset?.let(onDay) }
    val zone = ZoneId.systemDefault()
    val date = today.plusDays((day.archiveOffset ?: 0).toLong())
    // The bounds are local midnights in the device zone, so a day at a daylight saving change
    // spans 23 or 25 hours.
    val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
    val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    // This keeps any overlap with the day, so a programme from 23:30 to 00:30 is listed on both
    // days. A programme that ends exactly at midnight stays on the earlier day only.
    val programmes = guide.filter { it.startsAt < end && it.endsAt > start }.sortedBy { it.startsAt }
    val clock = remember { SimpleDateFormat("HH:mm", Locale("pt", "PT")) }
    val listState = rememberLazyListState()
    // The list opens on the programme on air, or on the last one of a past day.
    LaunchedEffect(selected, programmes.size) {
        // Example: for programmes ending 10:00, 11:00 and 12:00 with now at 10:30, the index is 1.
        // If all have ended, the last one is used. An empty list gives -1, and index 0 needs no
        // scroll. The key leaves out now, so the clock ticking does not move the list.
        val index = programmes.indexOfFirst { it.endsAt > now }.takeIf { it >= 0 } ?: programmes.lastIndex
        if (index > 0) listState.scrollToItem(index)
    }
    val initialFocus = remember { FocusRequester() }
    // Focus goes once to the Fechar button, which owns initialFocus.
    LaunchedEffect(Unit) { initialFocus.requestFocus() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // This full-screen layer sits under the panel, so a tap outside the panel closes the
        // guide.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .2f)).clickable(onClick = onClose))
        val wide = maxWidth >= 700.dp
        // Example: at 1000 dp the panel is 460 dp. At 600 dp it is 88% of 528 dp, held down to 460
        // dp.
        val panelWidth = if (wide) (maxWidth * .46f).coerceIn(320.dp, 540.dp) else (maxWidth * .88f).coerceIn(260.dp, 460.dp)
        Column(
            Modifier.align(Alignment.CenterEnd)
                .width(panelWidth)
                .fillMaxHeight()
                .background(LigaPalette.surface.copy(alpha = .9f))
                .clickable(onClick = {}) // o painel não fecha ao ser tocado
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = if (wide) 12.dp else 9.dp, vertical = 8.dp)
                .testTag("player-guide"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                logo?.let {
                    Image(it.asImageBitmap(), null, Modifier.size(42.dp, 36.dp).padding(end = 6.dp), contentScale = ContentScale.Fit)
                }
                Text(channel, Modifier.weight(1f), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge)
                // The button back to live appears only while a past programme is playing.
                if (playingReplay) LigaAction("Voltar ao directo", onReturnToLive, primary = true)
                LigaAction("Fechar", onClose, Modifier.focusRequester(initialFocus))
            }
            // The day row is shown only when the archive gives more than today.
            if (days.size > 1) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(days.size) { i ->
                        LigaAction("${days[i].heading} · ${days[i].label}", { selected = i }, selected = selected == i)
                    }
                }
            }
            if (programmes.isEmpty()) {
                Text("Sem programação no EPG para este dia.", color = LigaDesign.muted)
            } else {
                LazyColumn(
                    Modifier.fillMaxSize().testTag("player-guide-list"),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    contentPadding = PaddingValues(bottom = 12.dp),
                ) {
                    items(programmes, key = { "${it.channelId}:${it.startsAt}" }) { programme ->
                        val onAir = programme.startsAt <= now && programme.endsAt > now
                        // The result of this call decides whether a past row can be watched and
                        // shows "Ver".
                        val archived = isGuideArchiveCandidate(programme, now, archiveSupported)
                        LigaFocusSurface(
                            {
                                // On air wins over archived. A row that is neither does nothing,
                                // and enabled below turns it off.
                                when {
                                    onAir -> onReturnToLive()
                                    archived -> onWatchProgramme(programme)
                                }
                            },
                            Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            selected = onAir,
                            enabled = onAir || archived,
                            backdropAlpha = .84f,
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Both ends are clock times only, so a programme past midnight
                                // reads "23:30 – 00:30".
                                Text(
                                    "${clock.format(Date(programme.startsAt))} – ${clock.format(Date(programme.endsAt))}",
                                    Modifier.width(104.dp),
                                    color = LigaDesign.muted,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                Text(
                                    programme.title,
                                    Modifier.weight(1f),
                                    color = if (onAir) LigaPalette.accent else Color.White,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                when {
                                    onAir -> Text("● Directo", color = LigaPalette.accent, style = MaterialTheme.typography.labelSmall)
                                    archived -> Text("Ver", color = Color.White, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
