package pt.liga.iptv.ui

import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<PagingData<EpisodeRow>>.collectEpisodes(value: Pair<Triple<Pair<SeriesSelection?, String>, Pair<Int, String>, Boolean>, Boolean>, model: LigaViewModel) {
    val (filters, refresh) = value
    val (selectionAndSource, seasonAndKey, download) = filters
    val (selection, source) = selectionAndSource
    // Download also sets allLanguages; when it is off, episodes are requested even with season -1,
    // using only the selected language.
    val (season, language) = seasonAndKey
    // A season of -1 means none is chosen yet
    emitAll(if (selection == null || download && season == -1) flowOf(PagingData.empty()) else model.repository.episodes(source, seriesId = selection.row.id, season = season, allLanguages = download, selectedLanguage = language, refresh))
}
