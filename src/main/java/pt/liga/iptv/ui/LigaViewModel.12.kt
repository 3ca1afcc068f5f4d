package pt.liga.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.repository.CatalogRepository
import pt.liga.iptv.repository.SeriesTreeStore.TreeOutcome

class LigaViewModel : ViewModel() {
    private var episodeJob: Job? = null
    private var seriesCategoryJob: Job? = null

    private suspend fun cancelSourceWork(id: String) {
        backgroundSync.cancelAndJoin(id)
        // The episode import is only stopped when the open series belongs to this source.
        if (series.value?.row?.sourceId == id) episodeJob?.cancelAndJoin()
    }

    fun open(row: ContentEntity) {
        when (row.kind) {
            "LIVE", "EPISODE" -> play(row)
            "MOVIE" -> openDetail(row)
            "SERIES" -> {
                closeDetail()
                // Cancel earlier jobs so a slower result from the previous series cannot land
                // after this one.
                episodeJob?.cancel()
                seriesCategoryJob?.cancel()
                seriesCategory.value = ""
                selectedSeason.value = -1
                selectedSeasonKey.value = ""
                // Set before launching, so the category job's selection check compares against
                // this row.
                series.value = SeriesSelection(row, row.generation)
                seriesCategoryJob = viewModelScope.launch {
                    try {
                        val category = repository.categoryName(row.generation, row.categoryId)
                        // Only apply the name if the same series is still selected.
                        if (series.value?.row?.id == row.id && series.value?.row?.sourceId == row.sourceId) {
                            seriesCategory.value = category
                        }
                    } catch (error: CancellationException) {
                        // CancellationException is an Exception, so it is rethrown before the
                        // catch-all below, which would otherwise swallow the cancel() from
                        // closeSeries or from a newer open.
                        throw error
                    } catch (_: Exception) {
                    }
                }
                episodeJob = viewModelScope.launch {
                    try {
                        val source = repository.config(row.sourceId)
                        // M3U sources have no series tree to import, so the job ends quietly.
                        if (source.protocol == Protocol.M3U) return@launch
                        when (val outcome = repository.importSeriesTree(row.sourceId, row)) {
                            is TreeOutcome.Ready -> Unit
                            is TreeOutcome.Loading -> Unit
                            is TreeOutcome.Partial -> message.value = outcome.error
                            is TreeOutcome.Unavailable -> message.value =
                                "Metadados indisponíveis: ${outcome.error} Toque na série para tentar de novo."
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        message.value = CatalogRepository.safeError(error)
                    }
                }
            }
            else -> message.value = "Este conteúdo não tem reprodução directa disponível."
        }
    }

    fun retrySeriesTree() {
        // Reopening resets the season selection and restarts both jobs for the same row.
        series.value?.let { open(it.row) }
    }

    fun closeSeries() {
        episodeJob?.cancel()
        seriesCategoryJob?.cancel()
        seriesCategory.value = ""
        series.value = null
        selectedSeason.value = -1
        selectedSeasonKey.value = ""
    }

}
