package pt.liga.iptv.ui.v2

import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.ui.LigaViewModel

/**
 * Passes channel and programme unchanged to viewModel.playReplay; matches ReplayProgrammeItem's
 * onPlay signature.
 */
internal class PlayReplayRef(private val viewModel: LigaViewModel) : Function2<ContentEntity, ProgrammeEntity, Unit> {

    override fun invoke(channel: ContentEntity, programme: ProgrammeEntity) {
        viewModel.playReplay(channel, programme)
    }
}
