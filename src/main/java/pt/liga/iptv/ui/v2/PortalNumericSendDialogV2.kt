/*
 * Lets the user pick sources and recipients in the shared transfer picker, then sends them through
 * the portal sender in the background and reports progress and results as Portuguese feedback
 * text. The onSend callback sets busy and a progress message, then launches sender.send. On
 * return, success or failure text replaces that message, and finally clears busy. Both values are
 * remembered state that is passed back into the picker, so it redraws on each change.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.portal.PortalDeviceSenderV1

@Composable
internal fun PortalNumericSendDialogV2(
    sources: List<SourceEntity>,
    ownPublicId: String?,
    sender: PortalDeviceSenderV1,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Stops a second send while one is running, because onSend ignores calls until the finally
    // block resets this.
    var busy by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }
    SourceTransferPicker(
        sources = sources,
        pairedDevices = emptyList(),
        onDismiss = onDismiss,
        onSend = { selected, recipients ->
            if (!busy) {
                busy = true
                feedback = "A cifrar e colocar as listas na caixa do destinatário..."
                // The scope belongs to this composition, so if the dialog leaves composition, a
                // send in progress is cancelled.
                scope.launch {
                    try {
                        val receipt = sender.send(selected, recipients)
                        // The second sentence depends on whether any chosen recipient asked for
                        // automatic acceptance, not on anything in the receipt.
                        feedback = "Envio recebido pelo Portal: ${receipt.recipientCount} destino(s). ${
                            if (recipients.any { it.requestAutomaticAcceptance }) {
                                "Aceitação automática solicitada; o destino só pode aplicá-la se tiver autorização prévia."
                            } else {
                                "As listas ficarão pendentes até serem aceites no aparelho."
                            }
                        }"
                    } catch (e: CancellationException) {
                        // Rethrown first so that cancellation is not shown as a failed send, which
                        // the general Exception catch below would otherwise do.
                        throw e
                    } catch (_: Exception) {
                        // Brief quanto ao estado, sem incluir identificadores, permissões ou dados cifrados.
                        feedback = "Não foi possível guardar o envio cifrado no Portal. Confirma os IDs e a ligação à Internet."
                    } finally {
                        busy = false
                    }
                }
            }
        },
        allowRemoteSend = true,
        ownDeviceId = ownPublicId,
        busy = busy,
        feedback = feedback,
        maxDestinations = 5,
        false,
        true,
        true,
    )
}
