package pt.liga.iptv.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pt.liga.iptv.persistence.ContentEntity

private suspend fun LigaViewModel.loadDetailSynopsis(
    scope: CoroutineScope,
    row: ContentEntity,
    key: String,
) {
    // Related rows and category load in their own coroutine, so the synopsis lookup below does not
    // wait.
    scope.launch {
        try {
            val related = repository.relatedInCategory(row, limit = 12)
            val category = repository.categoryName(row.generation, row.categoryId)
            // Results are dropped if the detail moved to another row meanwhile.
            if (detail.value?.row?.id == row.id) {
                detailRelated.value = related
                detailMetadata.value = category
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Failures leave the related rows and category unchanged.
        }
    }

    if (row.kind == "MOVIE" && detailSynopsis.value.isBlank()) {
        try {
            val synopsis = repository.movieSynopsis(row)
            if (synopsis.isNotBlank()) {
                synopsisCache[key] = synopsis
                if (detail.value?.row?.id == row.id) detailSynopsis.value = synopsis
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // The synopsis lookup is best effort; failures are ignored.
        } finally {
            // Clears the loading flag even on failure, but only for the row still shown.
            if (detail.value?.row?.id == row.id) detailSynopsisLoading.value = false
        }
    }
}
