/*
 * Shows a TV guide for one channel at a time, with a strip of days from six days back to six days
 * ahead and that day's programmes listed below. Channels come from a paged source, and the channel
 * in use is either the one the user picked or the first loaded one. Keyed effects ask the view
 * model to load the guide window for that channel, and archived data when the day is in the past.
 * That channel's row is then cut to the local day and sorted by start time. On past days, tapping
 * a playable programme starts it, while on other days a tap only selects it. The layout puts the
 * panes side by side on wide screens and stacks them otherwise, and short landscape screens drop
 * some headers.
 */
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
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.sp

/**
 * Used for every clock and date string here, so weekday and month names come out in Portuguese.
 */
private val portugueseLocale = Locale("pt", "PT")

/**
 * Returns the bounds of one local day as epoch milliseconds, running from midnight of that day to
 * midnight of the next. Offset -1 gives yesterday's midnight to today's midnight in the given
 * zone. Taking the next day's start of day, not adding 24 hours, keeps 23- and 25-hour DST days
 * correct.
 */
internal fun epgDayWindow(dayOffset: Int, today: LocalDate, zone: ZoneId): EpgDayWindow {
	// Throws IllegalArgumentException outside the same -6..6 range that guideOffsets offers.
	require(dayOffset in -6..6)
	val day = today.plusDays(dayOffset.toLong())
	return EpgDayWindow(
		day.atStartOfDay(zone).toInstant().toEpochMilli(),
		day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
	)
}

/**
 * Keeps only the programmes that the window's contains accepts, then orders them by start time.
 * sortedBy is stable, so programmes with the same start keep their input order.
 */
internal fun guideProgrammesForDay(
	programmes: List<ProgrammeEntity>,
	window: EpgDayWindow,
): List<ProgrammeEntity> =
	programmes.filter(window::contains).sortedBy(ProgrammeEntity::startsAt)

/**
 * Both conditions must hold, so on today or a future day a tap never plays and only selects.
 */
internal fun guideReplayClickAllowed(
	replayDay: Boolean,
	programme: ProgrammeEntity,
	now: Long,
	supported: Boolean,
): Boolean = replayDay && isGuideArchiveCandidate(programme, now, supported)

/**
 * A new formatter is built for each call, and it formats in the device's default time zone, so
 * 20:05 local shows as "20:05".
 */
private fun hour(value: Long): String = SimpleDateFormat("HH:mm", portugueseLocale).format(Date(value))

// Ecrã em paisagem, largo mas baixo (ex.: telemóvel deitado).
internal fun compactGuideLandscape(widthDp: Int, heightDp: Int): Boolean =
	widthDp >= 520 && widthDp > heightDp && heightDp in 1 until 450

/**
 * Must stay inside the range that epgDayWindow's require accepts, or selecting an out-of-range day
 * throws.
 */
internal fun guideOffsets(): IntRange = -6..6

/**
 * Only past days count as replay days, so today is treated as a schedule day even for programmes
 * that have already ended.
 */
internal fun guideIsReplayDay(offset: Int): Boolean = offset < 0

/**
 * Named labels cover -2 to 1 only, and other offsets use an abbreviated weekday and day of month.
 * The date is computed from LocalDate.now() here, independently of the caller.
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
	// Keyed on the source, so switching source drops the manual pick and the guide falls back to
	// the first channel of the new source.
	var explicitChannel by remember(selection.source) { mutableStateOf<ContentEntity?>(null) }
	// Saved across configuration changes but reset when the source or startInReplay changes, and a
	// replay start opens on yesterday (-1).
	var dayOffset by rememberSaveable(selection.source, startInReplay) {
		mutableIntStateOf(if (startInReplay) -1 else 0)
	}
	// Initial first visible index 4 is offset -2 in the -6..6 list, so the strip opens scrolled
	// near today.
	val dayRowState = rememberLazyListState(4)
	val availableDays = guideOffsets()
	val replayDay = guideIsReplayDay(dayOffset)
	val now = rememberGuideNow()
	// Indexing the paged items also triggers page loading, and it yields null while the first item
	// is not yet loaded.
	val firstChannel = if (channels.itemCount > 0) channels[0] else null
	val channel = explicitChannel ?: firstChannel
	// Clears loaded guide windows whenever the source changes, before any of the new source's
	// channels are loaded.
	LaunchedEffect(selection.source) { vm.clearGuideWindows() }
	// Keying on generation as well as ids makes a refreshed copy of the same channel reload its
	// guide window.
	LaunchedEffect(channel?.sourceId, channel?.generation, channel?.id) { channel?.let(vm::loadGuideWindow) }
	// Starts as false and updates once replayAvailableFor returns. The == true comparison turns a
	// null channel into false.
	val canReplay by produceState(false, channel?.sourceId, channel?.generation, channel?.id) {
		value = channel?.let { vm.replayAvailableFor(it) } == true
	}
	val day = LocalDate.now().plusDays(dayOffset.toLong())
	val window = epgDayWindow(dayOffset, LocalDate.now(), ZoneId.systemDefault())
	// Archived days are only requested for past offsets, and they are requested again on every
	// channel or day change.
	LaunchedEffect(channel?.sourceId, channel?.id, channel?.generation, dayOffset) {
		if (channel != null && replayDay) vm.loadArchivedGuideDay(channel, dayOffset)
	}
	// Produces an empty list when there is no channel, which leads GuideDaySchedule to show its
	// placeholder.
	val rawRow = channel?.let { vm.guideRow(it, programmes) }.orEmpty()
	val visible = remember(rawRow, window) { guideProgrammesForDay(rawRow, window) }
	// Clearing the manual pick on each channel or day change lets the highlight fall back to the
	// programme on air now.
	var selected by remember(channel?.id, channel?.generation, dayOffset) { mutableStateOf<ProgrammeEntity?>(null) }
	// The highlight is the manual pick if it is still visible, else the programme on air now, else
	// the first one. With no pick and now at 20:30, a 20:00–21:00 programme wins, while on a past
	// day nothing is live, so the first programme is used.
	val highlighted = selected?.takeIf { it in visible }
		?: visible.firstOrNull { it.startsAt <= now && it.endsAt > now }
		?: visible.firstOrNull()
	val feeds by vm.feeds.collectAsStateWithLifecycle()
	// Only affects which message the empty schedule shows.
	val hasEpg = feeds.any { it.sourceId == selection.source && it.module == "EPG" && it.generation.isNotBlank() }
	BoxWithConstraints(Modifier.fillMaxSize().background(LigaDesign.ink)) {
		val wide = maxWidth >= 720.dp
		// Dp values are truncated to Int, so an 800×400 screen counts as compact and a 700×500 one
		// does not.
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
					// Focus sets the day as well as a click does, so moving D-pad focus along the
					// strip switches the day at once.
					LigaFocusSurface(
						{ dayOffset = offset },
						Modifier.semantics {
							this.selected = selectedDay
							contentDescription = label
							stateDescription = when {
								selectedDay -> "Selecionado"
								// Past days say that archive is free up to 24h, and the same state
								// text is applied to all negative offsets.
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
			// Hidden in compact mode, which also hides the "Arquivo disponível" note.
			if (!compact) Row(Modifier.fillMaxWidth().padding(bottom = 9.dp), verticalAlignment = Alignment.CenterVertically) {
				Text(day.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", portugueseLocale)),
					color = LigaDesign.text, fontWeight = FontWeight.SemiBold, style = LigaDesign.body)
				Spacer(Modifier.weight(1f))
				if (canReplay && replayDay) Text("Arquivo disponível", color = LigaPalette.accent, style = LigaDesign.caption)
			}
			// Wide screens split the width 30/70 between a vertical channel list and the schedule.
			// Narrower screens stack a 78dp horizontal channel strip above it.
			if (wide) {
				Row(Modifier.fillMaxSize(), Arrangement.spacedBy(14.dp), Alignment.Top) {
					GuideChannelSelector(
						channels,
						channel,
						{ explicitChannel = it },
						vertical = true,
						artworkFor = vm::artworkRowState,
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
						artworkFor = vm::artworkRowState,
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

/**
 * Both branches build the same choices and differ only in orientation and sizing. Items that are
 * not loaded yet come back null and are skipped, and indexing them asks paging to load.
 */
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
				val channel = channels[index]
				if (channel != null) {
					val selected = current?.id == channel.id
					// Each visible choice collects its own artwork flow, so a logo appears as soon
					// as it is decoded.
					val artwork by artworkFor(channel).collectAsState()
					GuideChannelChoice(
						channel = channel,
						selected = selected,
						artwork = artwork,
						onClick = onSelect,
						modifier = Modifier
							.fillMaxWidth()
							.heightIn(min = 62.dp)
					)
				}
			}
		}
	} else {
		LazyRow(
			modifier, contentPadding = PaddingValues(end = 8.dp),
			horizontalArrangement = Arrangement.spacedBy(7.dp),
		) {
			items(channels.itemCount) { index ->
				val channel = channels[index]
				if (channel != null) {
					val selected = current?.id == channel.id
					val artwork by artworkFor(channel).collectAsState()
					GuideChannelChoice(
						channel = channel,
						selected = selected,
						artwork = artwork,
						onClick = onSelect,
						modifier = Modifier.width(172.dp).fillMaxHeight()
					)
				}
			}
		}
	}
}

/**
 * Focus also calls onClick, so moving focus across channels switches the schedule without a press.
 * The match in the caller is by id only.
 */
@Composable
private fun GuideChannelChoice(
	channel: ContentEntity, selected: Boolean, artwork: Bitmap?, onClick: (ContentEntity) -> Unit,
	modifier: Modifier,
) {
	LigaFocusSurface(
		{ onClick(channel) }, modifier, highlighted = selected, selected = selected,
		onFocus = { onClick(channel) },
	) {
		Row(
			Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 8.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Without artwork, the name takes the whole row.
			if (artwork != null) {
				Image(
					artwork.asImageBitmap(), null, Modifier.size(40.dp, 32.dp).padding(end = 5.dp),
					contentScale = ContentScale.Fit,
				)
			}
			Text(
				channel.name, Modifier.weight(1f), color = LigaDesign.text,
				maxLines = 2, overflow = TextOverflow.Ellipsis,
				fontWeight = FontWeight.Medium, style = LigaDesign.body,
			)
		}
	}
}

/**
 * Renders one of three states: no channel, no programmes for the day, or the programme list. The
 * first two return early.
 */
@Composable
private fun GuideDaySchedule(
	channel: ContentEntity?, programmes: List<ProgrammeEntity>,
	highlighted: ProgrammeEntity?, canReplay: Boolean, hasEpg: Boolean, replayOnly: Boolean, compact: Boolean,
	onSelect: (ProgrammeEntity) -> Unit, onPlay: (ProgrammeEntity) -> Unit, modifier: Modifier,
) {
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
				// The replay-day message takes priority, then a missing EPG sync, then a generic
				// empty day.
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
			// The time is read on each composition of an item, not taken from the screen's guide
			// clock, so the labels only change when the item recomposes.
			val now = System.currentTimeMillis()
			val ended = programme.endsAt <= now
			val live = programme.startsAt <= now && programme.endsAt > now
			// Playability depends on the archive check alone, so it can be true on today's list
			// even though a tap there does not play.
			val canPlay = isGuideArchiveCandidate(programme, now, canReplay)
			val selected = programme == highlighted
			LigaFocusSurface(
				onClick = remember(replayOnly, programme, now, canReplay, onPlay, onSelect) {
					{
						// On a replay day a playable programme plays at once, and everything else
						// only becomes the highlighted one.
						if (guideReplayClickAllowed(replayOnly, programme, now, canReplay)) onPlay(programme) else onSelect(programme)
					}
				},
				modifier = Modifier
					.fillMaxWidth()
					.heightIn(min = if (compact) 62.dp else 76.dp),
				selected = selected,
				onFocus = remember(onSelect, programme) { { onSelect(programme) } },
			) {
				Column(
					Modifier
						.fillMaxWidth()
						.padding(horizontal = 14.dp, vertical = if (compact) 7.dp else 11.dp),
					verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
				) {
					Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
						// The colour follows the badge rule, live or playable, so both stand out
						// together.
						Text(
							"${hour(programme.startsAt)} – ${hour(programme.endsAt)}",
							color = if (live || canPlay) LigaPalette.accent else LigaDesign.muted,
							style = LigaDesign.caption,
						)
						Spacer(Modifier.weight(1f))
						// The label order means live beats playable and playable beats ended, so an ended
						// playable programme reads REPLAY. Upcoming is what is left when none of the three
						// flags is set.
						Text(
							if (live) "EM DIRECTO" else if (canPlay) "REPLAY" else if (ended) "TERMINADO" else "A SEGUIR",
							Modifier
								.clip(RoundedCornerShape(6.dp))
								.background(if (live || canPlay) LigaPalette.accent.copy(alpha = .14f) else LigaDesign.raised)
								.padding(horizontal = 7.dp, vertical = 3.dp),
							color = if (live || canPlay) LigaPalette.accent else LigaDesign.muted,
							style = LigaDesign.caption,
						)
					}
					Text(
						programme.title,
						color = LigaDesign.text,
						style = LigaDesign.body.copy(fontSize = 16.sp),
						fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
						maxLines = 2,
						overflow = TextOverflow.Ellipsis,
					)
					// Only the highlighted programme shows its description and action, which keeps
					// the other rows at their minimum height.
					if (selected) {
						if (programme.description.isNotBlank()) Text(
							programme.description,
							color = LigaDesign.muted,
							style = LigaDesign.caption,
							maxLines = 3,
							overflow = TextOverflow.Ellipsis,
						)
						// The order sets the action: playable wins over live, and replayOnly swaps the
						// button for a hint. remember keeps the same click lambda until onPlay or
						// programme changes.
						if (canPlay && !replayOnly) LigaAction("Ver replay", remember(onPlay, programme) { { onPlay(programme) } },
							primary = true)
						else if (canPlay && replayOnly) Text("Toque para reproduzir", color = LigaPalette.accent, style = LigaDesign.caption)
						else if (live) LigaAction("Ver em directo", remember(onPlay, programme) { { onPlay(programme) } }, primary = true)
						else if (ended) Text("Arquivo não confirmado para este programa.", color = LigaDesign.muted, style = LigaDesign.caption)
					}
				}
			}
		}
	}
}
