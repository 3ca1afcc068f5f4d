package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The incoming rows are ignored; every collection queries again from q.
 */
private suspend fun LigaViewModel.homeRecentsFlatMap(
    it: LigaViewModel.HomeRows,
    q: LigaViewModel.HomeQuery,
): Flow<LigaViewModel.HomeRows> = flow {
    emitHomeRows(q, this@flow)
}
