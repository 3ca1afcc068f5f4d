/*
 * Runs a background check of one source's server and publishes per-source status text in a state
 * flow, plus an in-use flag and a timestamped technical report for each source. A single job is
 * shared by all sources, so each new check cancels whichever check is running, whatever its
 * source. No check starts while the local copy is being restored. Once the coroutine body has
 * begun, the report is written in a finally block, so failed and cancelled checks also leave one,
 * marked FAILED or CANCELLED.
 */
package pt.liga.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.providers.StalkerMetrics
import pt.liga.iptv.providers.TransferMetrics
import pt.liga.iptv.repository.CatalogRepository

class LigaViewModel : ViewModel() {

    /**
     * Holds the one running check, and starting another cancels it.
     */
    private var serverCheckJob: Job? = null

    /**
     * Origem da verificação pedida mais recentemente.
     */
    private var serverCheckSource: String? = null

    /**
     * Verdadeiro durante o restauro da cópia local; enquanto estiver ativo não se verifica o servidor.
     */
    private var restoringBackupV2 = false

    val repository = CatalogRepository(AppContainer.connectionProfileDao())
    /**
     * Maps each source to its current status label. It is replaced with a new map on every change,
     * so collectors receive a new value.
     */
    val serverState = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Último instante técnico de teste por origem, em relógio monotónico.
     */
    private val serverProbeAt = ConcurrentHashMap<String, Long>()


    /**
     * For each source, pairs the wall-clock time of the check with the report text. A later check
     * of the same source overwrites the entry.
     */
    internal val serverReports = ConcurrentHashMap<String, Pair<Long, String>>()
    /**
     * Becomes true only when the failure is a ProviderFailure with reason IN_USE. A success or any
     * other failure sets it back to false.
     */
    val listInUse = MutableStateFlow(false)

    /**
     * Verifica a origem em segundo plano, cancelando a verificação anterior, e regista o estado
     * resultante e um relatório técnico por origem.
     */
    private fun checkServer(source: String) {
        if (restoringBackupV2) return
        // Stores monotonic time in milliseconds. For example, a nanoTime of 5_000_000_000 is
        // stored as 5000.
        serverProbeAt[source] = System.nanoTime() / 1_000_000L
        serverCheckJob?.cancel()
        // This is set before the cancelled coroutine runs its finally block, so that block already
        // sees the newly requested source.
        serverCheckSource = source
        serverCheckJob = viewModelScope.launch {
            serverState.value = serverState.value + (source to "A verificar servidor")
            val checkedAtMillis = System.currentTimeMillis()
            val startedAtNanos = System.nanoTime()
            val metrics = TransferMetrics()
            val portalMetrics = StalkerMetrics()
            // Remains AVAILABLE unless one of the catch blocks below changes it.
            var testResult = "AVAILABLE"
            var testError = ""
            var hasLocalCatalogOnFailure = false
            var testFailure: ProviderFailure? = null
            try {
                try {
                    repository.verifyServer(source, metrics, portalMetrics)
                    listInUse.value = false
                    serverState.value = serverState.value + (source to serverVerificationLabel(true, false))
                } catch (error: CancellationException) {
                    testResult = "CANCELLED"
                    throw error
                } catch (error: Exception) {
                    testResult = "FAILED"
                    testError = CatalogRepository.safeError(error)
                    testFailure = error as? ProviderFailure
                    listInUse.value = testFailure?.reason == ProviderFailure.Reason.IN_USE
                    // If the local-catalog check itself fails, the source is treated as having no
                    // local catalog.
                    hasLocalCatalogOnFailure = try {
                        !repository.needsFirstImport(source)
                    } catch (checkError: CancellationException) {
                        throw checkError
                    } catch (checkError: Exception) {
                        false
                    }
                    serverState.value = serverState.value + (
                            source to serverVerificationLabel(
                                false,
                                hasLocalCatalogOnFailure,
                                testError
                            )
                        )
                }
            } finally {
                // Se foi cancelada sem nova verificação desta origem, o estado de verificação é retirado.
                if (!isActive && serverCheckSource != source) {
                    serverState.value = serverState.value - source
                }
                // O relatório é gravado em qualquer desfecho, incluindo cancelamento ou erro inesperado.
                val profileShapeText = safeProfileShapeText(portalMetrics.firstIncompatibility)
                // Gives the elapsed monotonic time in whole milliseconds. For example,
                // 1_234_500_000 ns gives 1234.
                val checkedDurationMs = ((System.nanoTime() - startedAtNanos) / 1_000_000L)
                serverReports[source] = checkedAtMillis to buildString {
                    append("Verificação de servidor · ")
                    append(Instant.ofEpochMilli(checkedAtMillis))
                    append(" | estado=")
                    append(testResult)
                    append(" | duração=")
                    append(checkedDurationMs)
                    append("ms | HTTP=")
                    append(metrics.httpCode)
                    append(" | pedidos=")
                    append(metrics.httpRequests)
                    append(" | rede=")
                    append(metrics.phase)
                    append(" | DNS=")
                    append(metrics.dnsMs)
                    append("ms | TCP=")
                    append(metrics.tcpMs)
                    append("ms | TLS=")
                    append(metrics.tlsMs)
                    append("ms | sem actualização de catálogo. ")
                    append(testError)
                    append(profileShapeText)
                }
            }
        }
    }

    companion object

}
