package pt.liga.iptv.ui

import pt.liga.iptv.providers.StalkerMetrics
import pt.liga.iptv.providers.TransferMetrics

internal class LigaViewModelVerifySourcesInSettingsJob(private val self: LigaViewModel, private val source: String, private val metrics: TransferMetrics, private val portal: StalkerMetrics) {
  suspend operator fun invoke(): Unit {
    // Exceptions from verifyServer are not caught and reach the caller.
    self.repository.verifyServer(source, metrics, portal)
  }
}
