package pt.liga.iptv.ui.v2

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.playback.isGuideArchiveCandidate
import pt.liga.iptv.playback.rememberGuideNow
import pt.liga.iptv.ui.LigaPalette
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.SettingsSection
import kotlinx.coroutines.flow.StateFlow

private val portugueseLocale = Locale("pt", "PT")

/**
 * Throws IllegalArgumentException outside -6..6. The window runs from local midnight of the chosen
 * day to local midnight of the next, so a daylight-saving day spans 23 or 25 hours rather than a
 * fixed 24. For example, offset -1 gives yesterday 00:00 to today 00:00 in the zone.
 */
internal fun epgDayWindow(dayOffset: Int, today: LocalDate, zone: ZoneId): EpgDayWindow {
	require(dayOffset in -6..6)
	val day = today.plusDays(dayOffset.toLong())
	return EpgDayWindow(
		day.atStartOfDay(zone).toInstant().toEpochMilli(),
		day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
	)
}

/**
 * The input order does not matter, because the result is sorted by start time.
 */
internal fun guideProgrammesForDay(
	programmes: List<ProgrammeEntity>,
	window: EpgDayWindow,
): List<ProgrammeEntity> =
	programmes.filter(window::contains).sortedBy(ProgrammeEntity::startsAt)

internal fun guideReplayClickAllowed(
	replayDay: Boolean,
	programme: ProgrammeEntity,
	now: Long,
	supported: Boolean,
): Boolean = replayDay && isGuideArchiveCandidate(programme, now, supported)

/**
 * A new formatter on each call, since SimpleDateFormat is not thread-safe. Times use the device's
 * default zone.
 */
private fun hour(value: Long): String = SimpleDateFormat("HH:mm", portugueseLocale).format(Date(value))

// Ecrã em paisagem, largo mas baixo (ex.: telemóvel deitado).
internal fun compactGuideLandscape(widthDp: Int, heightDp: Int): Boolean =
	widthDp >= 520 && widthDp > heightDp && heightDp in 1 until 450

/**
 * Must stay within the range that epgDayWindow requires, or selecting an outer day throws.
 */
internal fun guideOffsets(): IntRange = -6..6

/**
 * Only past days are replay days. Today counts as a schedule day.
 */
internal fun guideIsReplayDay(offset: Int): Boolean = offset < 0

/**
 * Named days cover -2..1. Other offsets show an abbreviated Portuguese weekday and the day of the
 * month, based on the current date.
 */
private fun titleDay(offset: Int): String = when (offset) {
	-2 -> "Anteontem"
	-1 -> "Ontem"
	0 -> "Hoje"
	1 -> "Amanhã"
	else -> LocalDate.now().plusDays(offset.toLong()).format(DateTimeFormatter.ofPattern("EEE d", portugueseLocale))
}

@Composable
internal fun TvGuideScreen(vm: LigaViewModel, onBack: () -> Unit, startInReplay: Boolean = false) {
	val channels = vm.guideChannels.collectAsLazyPagingItems()
	val programmes by vm.guideProgrammes.collectAsStateWithLifecycle()
	val selection by vm.selection.collectAsStateWithLifecycle()
	// Cleared whenever the source changes. While null, the first loaded channel is shown.
	var explicitChannel by remember(selection.source) { mutableStateOf<ContentEntity?>(null) }
	// Survives recreation. It restarts on yesterday in replay mode and on today otherwise, and
	// resets when the source or the mode changes.
	var dayOffset by rememberSaveable(selection.source, startInReplay) {
		mutableIntStateOf(if (startInReplay) -1 else 0)
	}
	// Index 4 of the -6..6 list is offset -2, so the row opens with today in view instead of at
	// the oldest day.
	val dayRowState = rememberLazyListState(4)
	val availableDays = guideOffsets()
	val replayDay = guideIsReplayDay(dayOffset)
	val now = rememberGuideNow()
	// Null while there are no channels or while the first row is still a paging placeholder.
	val firstChannel = if (channels.itemCount > 0) channels[0] else null
	val channel = explicitChannel ?: firstChannel
	LaunchedEffect(selection.source) { vm.clearGuideWindows() }
	// Generation is part of the key, so a refreshed channel reloads its window even when its id is
	// unchanged.
	LaunchedEffect(channel?.sourceId, channel?.generation, channel?.id) { channel?.let(vm::loadGuideWindow) }
	// Starts false, so replay labels stay hidden until the check returns. A null channel also
	// yields false.
	val canReplay by produceState(false, channel?.sourceId, channel?.generation, channel?.id) {
		value = channel?.let { vm.replayAvailableFor(it) } == true
	}
	// Both this and the window below read the current date, so after midnight they move together
	// on the next recomposition.
	val day = LocalDate.now().plusDays(dayOffset.toLong())
	val window = epgDayWindow(dayOffset, LocalDate.now(), ZoneId.systemDefault())
	// Archived programmes are fetched only for past days. Today and future days rely on
	// loadGuideWindow.
	LaunchedEffect(channel?.sourceId, channel?.id, channel?.generation, dayOffset) {
		if (channel != null && replayDay) vm.loadArchivedGuideDay(channel, dayOffset)
	}
	val rawRow = channel?.let { vm.guideRow(it, programmes) }.orEmpty()
	val visible = remember(rawRow, window) { guideProgrammesForDay(rawRow, window) }
	// Forgotten when the channel or the day changes, so a pick never carries over to another day's
	// list.
	var selected by remember(channel?.id, channel?.generation, dayOffset) { mutableStateOf<ProgrammeEntity?>(null) }
	// The pick goes in order: the user's pick while it is still in the day's list, then the
	// programme airing now (startsAt <= now < endsAt), then the day's first programme. On an empty
	// day it is null.
	val highlighted = selected?.takeIf { it in visible }
		?: visible.firstOrNull { it.startsAt <= now && it.endsAt > now }
		?: visible.firstOrNull()
	val feeds by vm.feeds.collectAsStateWithLifecycle()
	// The sync message is chosen only when there is no EPG feed with a non-blank generation for
	// the current source.
	val hasEpg = feeds.any { it.sourceId == selection.source && it.module == "EPG" && it.generation.isNotBlank() }
	BoxWithConstraints(Modifier.fillMaxSize().background(LigaDesign.ink)) {
		// At 720 dp and wider, channels and the schedule sit side by side in a 30/70 split.
		// Narrower screens stack them instead.
		val wide = maxWidth >= 720.dp
		// For example, 800×400 dp is compact and 800×450 is not. A zero height, before measuring,
		// never counts as compact.
		val compact = compactGuideLandscape(maxWidth.value.toInt(), maxHeight.value.toInt())
		val gutter = if (wide) 24.dp else 12.dp
		Column(
			Modifier.fillMaxSize().padding(horizontal = gutter), Arrangement.Top, Alignment.Start
		) {
			Row(
				Modifier.fillMaxWidth()
					.heightIn(min = if (compact) 44.dp else 64.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				LigaAction("‹ TV", onBack)
				Column(Modifier.weight(1f).padding(start = 14.dp)) {
					Text("Guia e Replay", color = LigaDesign.text, style = LigaDesign.heading)
					if (!compact) {
						Text(
							"← Replay · dias anteriores    |    Programação · seguintes →",
							color = LigaDesign.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
							style = LigaDesign.caption,
						)
					}
				}
				LigaAction("Definições", { vm.openSettings(SettingsSection.GENERAL) }, Modifier.testTag("guide-settings"))
			}
			LazyRow(
				Modifier.fillMaxWidth().padding(bottom = if (compact) 2.dp else 10.dp).testTag("guide-days"),
				state = dayRowState, horizontalArrangement = Arrangement.spacedBy(6.dp),
			) {
				val offsets = availableDays.toList()
				items(offsets.size) { index ->
					val offset = offsets[index]
					val selectedDay = dayOffset == offset
					val label = titleDay(offset)
					LigaFocusSurface(
						{ dayOffset = offset },
						Modifier.semantics {
							this.selected = selectedDay
							contentDescription = label
							stateDescription = when {
								selectedDay -> "Selecionado"
								offset < 0 -> "Arquivo · gratuito até 24h"
								else -> "Programação atual e futura"
							}
						},
						highlighted = selectedDay, selected = selectedDay, onFocus = { dayOffset = offset },
						shape = RoundedCornerShape(14.dp),
					) {
						Column(
							Modifier.width(84.dp).padding(horizontal = 9.dp, vertical = 5.dp),
							horizontalAlignment = Alignment.CenterHorizontally,
						) {
							Text(label, color = if (selectedDay) LigaDesign.ink else LigaDesign.text,
								fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
								style = LigaDesign.caption)
							Text(
								when {
									offset < 0 -> "Arquivo"
									offset == 0 -> "Programação"
									else -> "Agenda"
								},
								color = (if (selectedDay) LigaDesign.ink else LigaDesign.muted).copy(alpha = 0.78f),
								maxLines = 1, overflow = TextOverflow.Ellipsis, style = LigaDesign.caption,
							)
						}
					}
				}
			}
			// The full date line is dropped in compact layouts to save height.
			if (!compact) Row(Modifier.fillMaxWidth().padding(bottom = 9.dp), verticalAlignment = Alignment.CenterVertically) {
				Text(day.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", portugueseLocale)),
					color = LigaDesign.text, fontWeight = FontWeight.SemiBold, style = LigaDesign.body)
				Spacer(Modifier.weight(1f))
				// Shown only on a past day for a channel with replay.
				if (canReplay && replayDay) Text("Arquivo disponível", color = LigaPalette.accent, style = LigaDesign.caption)
			}
			if (wide) {
				Row(Modifier.fillMaxSize(), Arrangement.spacedBy(14.dp), Alignment.Top) {
					GuideChannelSelector(
						channels,
						channel,
						{ explicitChannel = it },
						vertical = true,
						artworkFor = vm::channelArtwork,
						Modifier.weight(0.3f).fillMaxHeight(),
					)
					GuideDaySchedule(
						channel,
						visible,
						highlighted,
						canReplay,
						hasEpg,
						replayDay,
						compact,
						{ selected = it },
						{ if (channel != null) vm.onGuideCellSelected(channel, it) },
						Modifier.weight(0.7f).fillMaxHeight(),
					)
				}
			} else {
				Column(Modifier.fillMaxSize()) {
					GuideChannelSelector(
						channels,
						channel,
						{ explicitChannel = it },
						vertical = false,
						artworkFor = vm::channelArtwork,
						Modifier.fillMaxWidth().height(78.dp),
					)
					Spacer(Modifier.height(10.dp))
					GuideDaySchedule(
						channel,
						visible,
						highlighted,
						canReplay,
						hasEpg,
						replayDay,
						compact,
						{ selected = it },
						{ if (channel != null) vm.onGuideCellSelected(channel, it) },
						Modifier.fillMaxWidth().weight(1f),
					)
				}
			}
		}
	}
}

@Composable
private fun GuideChannelSelector(
	channels: LazyPagingItems<ContentEntity>,
	current: ContentEntity?,
	onSelect: (ContentEntity) -> Unit,
	vertical: Boolean,
	artworkFor: (ContentEntity) -> StateFlow<Bitmap?>,
	modifier: Modifier,
) {
	if (vertical) {
		LazyColumn(
			modifier, contentPadding = PaddingValues(bottom = 20.dp),
			verticalArrangement = Arrangement.spacedBy(6.dp),
		) {
			items(channels.itemCount) { index ->
				val row = channels[index]
				// Null slots are placeholders that have not loaded yet. They render nothing, which
				// leaves the row shorter until loading finishes.
				if (row != null) {
					val logo by artworkFor(row).collectAsStateWithLifecycle()
					// Matching is by id alone, so a different generation of the same channel still
					// shows as active.
					GuideChannelChoice(row, row.id == current?.id, logo, onSelect, Modifier.fillMaxWidth())
				}
			}
		}
	} else {
		LazyRow(
			modifier, contentPadding = PaddingValues(end = 8.dp),
			horizontalArrangement = Arrangement.spacedBy(7.dp),
		) {
			items(channels.itemCount) { index ->
				val row = channels[index]
				if (row != null) {
					val logo by artworkFor(row).collectAsStateWithLifecycle()
					GuideChannelChoice(row, row.id == current?.id, logo, onSelect, Modifier.fillMaxHeight())
				}
			}
		}
	}
}

@Composable
private fun GuideChannelChoice(
	row: ContentEntity, active: Boolean, logo: Bitmap?, onSelect: (ContentEntity) -> Unit,
	modifier: Modifier,
) {
	LigaFocusSurface(
		{ onSelect(row) }, modifier, highlighted = active, selected = active,
		onFocus = { onSelect(row) },
	) {
		Row(
			Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 8.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			if (logo != null) {
				Image(
					logo.asImageBitmap(), null, Modifier.size(40.dp, 32.dp).padding(end = 5.dp),
					contentScale = ContentScale.Fit,
				)
			}
			Text(
				row.name, Modifier.weight(1f), color = LigaDesign.text,
				maxLines = 2, overflow = TextOverflow.Ellipsis,
				fontWeight = FontWeight.Medium, style = LigaDesign.body,
			)
		}
	}
}

@Composable
private fun GuideDaySchedule(
	channel: ContentEntity?, programmes: List<ProgrammeEntity>,
	highlighted: ProgrammeEntity?, canReplay: Boolean, hasEpg: Boolean, replayOnly: Boolean, compact: Boolean,
	onSelect: (ProgrammeEntity) -> Unit, onPlay: (ProgrammeEntity) -> Unit, modifier: Modifier,
) {
	// A missing channel is checked before an empty list, so the source prompt wins over the EPG
	// messages.
	if (channel == null) {
		Box(modifier, contentAlignment = Alignment.Center) {
			Text("Seleccione uma fonte com canais de televisão.", color = LigaDesign.muted, style = LigaDesign.body)
		}
		return
	}
	if (programmes.isEmpty()) {
		Box(modifier, contentAlignment = Alignment.Center) {
			Column(
				Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
				horizontalAlignment = Alignment.Start,
			) {
				// The replay-day message takes priority over the sync message, even when no EPG
				// has been synced.
				val title = if (replayOnly) "Sem histórico de EPG disponível para este dia."
				else if (!hasEpg) "O EPG ainda não foi sincronizado."
				else "Sem programação disponível para este dia."
				Text(title, color = LigaDesign.text, style = LigaDesign.heading)
				Text(
					"O histórico só aparece quando a fonte o disponibiliza. O replay depende também do arquivo autorizado pelo operador.",
					color = LigaDesign.muted, style = LigaDesign.body,
				)
			}
		}
		return
	}
	LazyColumn(
		modifier, verticalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 7.dp),
		contentPadding = PaddingValues(bottom = 20.dp),
	) {
		items(programmes.size) { index ->
			val programme = programmes[index]
			val active = programme == highlighted
			// Replay needs a past day and an archive candidate for the current time, and canReplay
			// only feeds that check.
			val playable = guideReplayClickAllowed(replayOnly, programme, rememberGuideNow(), canReplay)
			// A click plays a replayable programme and selects any other. onSelect only ever
			// selects.
			LigaFocusSurface(
				{ if (playable) onPlay(programme) else onSelect(programme) },
				Modifier.fillMaxWidth(),
				highlighted = active,
				selected = active,
				onFocus = { onSelect(programme) },
			) {
				Row(
					Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = if (compact) 6.dp else 10.dp),
					verticalAlignment = Alignment.CenterVertically,
				) {
					Text(hour(programme.startsAt), color = LigaDesign.muted, style = LigaDesign.caption)
					Spacer(Modifier.width(12.dp))
					Text(
						programme.title, Modifier.weight(1f), color = LigaDesign.text,
						maxLines = 1, overflow = TextOverflow.Ellipsis, style = LigaDesign.body,
					)
				}
			}
		}
	}
}
