package pt.liga.iptv.ui.v2

import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.ui.LigaViewModel

/**
 * Only source.id is used, to refresh that source.
 */
private class SourceRefreshAction(
    private val vm: LigaViewModel,
    private val source: SourceEntity,
) : () -> Unit { override fun invoke() { vm.refreshSource(source.id) } }
