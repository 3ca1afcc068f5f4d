/*
 * Shows a Compose dialog where the device gets a public numeric ID and registers its keys for
 * encrypted reception on the Portal, then shows and copies that ID. A local store, a key store, an
 * identity API client and a Portal client are created and remembered for each input. Pressing the
 * prepare button starts a coroutine that registers with the identity service, saves the assigned
 * ID, then registers the keys on the Portal. A shared busy flag disables the buttons and blocks
 * dismissal while that runs, and a message line reports the outcome.
 */
package pt.liga.iptv.ui.v2

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import pt.liga.iptv.portal.NumericDeviceIdStoreV2
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalApiClient
import pt.liga.iptv.portal.PortalDeviceKeyStore

@Composable
fun PortalNumericIdentityDialogV2(
    context: Context,
    legacyDeviceId: String,
    identityOrigin: String,
    portalOrigin: String,
    onDismiss: () -> Unit,
) {
    // Each helper is rebuilt only when its own key changes: a new portalOrigin creates a new
    // PortalApiClient, while the store for the same context is kept.
    val store = remember(context) { NumericDeviceIdStoreV2(context) }
    val keyStore = remember(legacyDeviceId) { PortalDeviceKeyStore(legacyDeviceId) }
    val identityApi = remember(identityOrigin) { NumericIdentityApiV2(identityOrigin) }
    val portalApi = remember(portalOrigin) { PortalApiClient(portalOrigin, numericDestinations = true) }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // runCatching turns any exception from reading the cache into null, so the dialog opens in the
    // "no ID yet" state instead of failing. The lambda runs once, when the dialog enters
    // composition.
    var deviceId by remember { mutableStateOf(runCatching { store.cached() }.getOrNull()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // While busy, back presses and outside taps are ignored, and the Fechar button is disabled
    // too. The dialog cannot be closed until the coroutine resets busy.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { LigaDialogTitle("Enviar para este aparelho através do site", LigaDesign.portalBlue) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    if (deviceId == null) "O aparelho ainda não tem um ID público atribuído." else "ID deste aparelho: $deviceId",
                    color = LigaDesign.text,
                    style = LigaDesign.body,
                )
                Text(
                    "Este ID de 8 números identifica apenas o aparelho. Não precisas de criar conta nem de fazer qualquer registo no site. Podes receber listas e backups cifrados mesmo que o aparelho esteja desligado no momento do envio.",
                    color = LigaDesign.muted,
                    style = LigaDesign.caption,
                )
                // busy is set before the coroutine starts, so the button is disabled on the next
                // recomposition and no second registration starts from it meanwhile.
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        message = "A preparar o ID e a recepção cifrada neste aparelho..."
                        scope.launch {
                            // Steps run in order and any throw skips the rest and goes to
                            // onFailure. The ID is saved before the keys are registered on the
                            // Portal, so a later failure leaves it stored while deviceId on screen
                            // stays as before.
                            runCatching {
                                val id = store.storeServerAssignment(identityApi.register(keyStore).deviceId)
                                // check throws IllegalStateException when registerNumeric returns
                                // false, so a refused Portal registration ends in onFailure the
                                // same way a thrown error does.
                                check(portalApi.registerNumeric(keyStore, id))
                                id
                            }.onSuccess {
                                deviceId = it
                                message = "ID preparado e recepção cifrada validada neste aparelho."
                            }.onFailure {
                                message = "Não foi possível concluir a configuração neste aparelho. Tenta novamente com ligação à internet."
                            }
                            // This runs after either branch, so the buttons and dismissal are
                            // re-enabled whether setup succeeded or failed.
                            busy = false
                        }
                    },
                ) {
                    Icon(Icons.Default.Check, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    // Only the label changes once an ID exists; the click runs the same full
                    // registration either way.
                    Text(if (deviceId == null) "Preparar ID e chaves" else "Atualizar configuração segura")
                }
                // checkNotNull is needed below because deviceId is a delegated var, so the null
                // check here does not smart-cast it inside the click lambda.
                if (deviceId != null) {
                    TextButton(
                        enabled = !busy,
                        onClick = {
                            clipboard.setText(AnnotatedString(checkNotNull(deviceId)))
                            message = "ID copiado. Já podes usá-lo no Portal LIGA."
                        },
                    ) {
                        Icon(Icons.Default.ContentCopy, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Copiar ID")
                    }
                }
                // message starts empty, so no status line appears until a button has been pressed.
                if (message.isNotEmpty()) {
                    Text(message, color = LigaDesign.muted, style = LigaDesign.caption)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Fechar") }
        },
        modifier = Modifier.widthIn(max = 530.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

/**
 * Applies the h2 style with the colour the caller passes; the dialog above passes the portal blue.
 */
@Composable
private fun LigaDialogTitle(text: String, color: Color) {
    Text(text, color = color, style = LigaDesign.h2)
}
