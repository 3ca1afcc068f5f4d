package pt.liga.iptv.ui.v2

import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.ui.LigaViewModel

/**
 * Same forwarding as PlayReplayRef: channel and programme go straight to viewModel.playReplay.
 */
internal class PlayReplayRef2(private val viewModel: LigaViewModel) : Function2<ContentEntity, ProgrammeEntity, Unit> {

    override fun invoke(channel: ContentEntity, programme: ProgrammeEntity) {
        viewModel.playReplay(channel, programme)
    }
}
