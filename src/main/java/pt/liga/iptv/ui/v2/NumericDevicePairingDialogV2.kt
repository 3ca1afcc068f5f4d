/*
 * Runs a Compose dialog that gets this device a numeric identity from the V2 server and pairs it
 * with other devices using an 8-digit ID and a 6-digit PIN. All screen state lives in remembered
 * mutable state inside the composable. Setters for that state are handed as lambdas to private
 * suspend helpers, which call NumericIdentityApiV2 with the PortalDeviceKeyStore keys.
 * Registration has to come first: until ownId is set, only the register button appears, and
 * perform does nothing. One busy flag lets only one operation run at a time and blocks dismissal
 * while it runs.
 */
package pt.liga.iptv.ui.v2

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import pt.liga.iptv.backup.LigaNumericDeviceIdV2
import pt.liga.iptv.backup.LigaPairingPinV2
import pt.liga.iptv.portal.NumericDeviceIdStoreV2
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

@Composable
fun NumericDevicePairingDialogV2(
    context: Context,
    legacyDeviceId: String,
    origin: String,
    onDismiss: () -> Unit
) {
    // Each helper object is rebuilt only when its own key argument changes, so recompositions
    // reuse the same api, keys and store.
    val api = remember(origin) { NumericIdentityApiV2(origin) }
    val keys = remember(legacyDeviceId) { PortalDeviceKeyStore(legacyDeviceId) }
    val idStore = remember(context) { NumericDeviceIdStoreV2(context) }
    val scope = rememberCoroutineScope()

    // Any failure while reading the cached ID becomes null, so the register button appears and
    // composition does not crash.
    var ownId by remember { mutableStateOf<String?>(runCatching { idStore.cached() }.getOrNull()) }
    var receiverCode by remember { mutableStateOf<NumericIdentityApiV2.PairCode?>(null) }
    var pending by remember { mutableStateOf<List<NumericIdentityApiV2.Pending>>(emptyList()) }
    var known by remember { mutableStateOf<List<NumericIdentityApiV2.Trusted>>(emptyList()) }
    var target by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var claim by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf("") }

    // Returns silently when there is no ID yet or an operation is running, so a double tap cannot
    // launch two requests. The label stays as feedback until op writes its own message. Any other
    // exception is replaced by one generic message, and busy is cleared in finally whatever the
    // outcome.
    fun perform(label: String, op: suspend (String) -> Unit) {
        val id = ownId ?: return
        if (busy) return
        busy = true; feedback = label
        scope.launch {
            // Cancellation is rethrown so the coroutine still cancels when the dialog leaves
            // composition. On the JVM this is the same class kotlinx.coroutines uses.
            try { op(id) } catch (e: CancellationException) { throw e } catch (_: Exception) {
                feedback = "Operação não concluída. Confirma a ligação e tenta novamente."
            } finally { busy = false }
        }
    }

    // Both ways of closing are blocked while busy: the outside-tap request is ignored and the
    // Close button is disabled. Turning off the platform default width lets the 540.dp cap decide
    // the width.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() }, modifier = Modifier.widthIn(max = 540.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("Associar dispositivos", color = LigaDesign.text, style = LigaDesign.h2) },
        confirmButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Fechar", color = LigaDesign.text, style = LigaDesign.body) } },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 470.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("O ID de 8 números identifica este aparelho. O PIN de 6 números só é necessário na primeira associação.", color = LigaDesign.muted, style = LigaDesign.caption)
                Text(
                    if (ownId == null) "ID LIGA: ainda não atribuído" else "ID LIGA: $ownId", color = LigaDesign.text, style = LigaDesign.body.copy(fontSize = 19.sp)
                )
                if (ownId == null) {
                    // Does not use perform, because perform needs an ID that does not exist yet.
                    // It sets busy itself, and registerDevice clears it in its finally block.
                    TextButton(onClick = { if (!busy) { busy = true; feedback = "A registar o equipamento..."; scope.launch { registerDevice(api, keys, idStore, { ownId = it }, { feedback = it }, { busy = it }) } } }, enabled = !busy) { Text("Registar equipamento", color = LigaDesign.text) }
                } else {
                    TextButton(onClick = { perform("A verificar a identidade...") { id -> verifyIdentity(api, keys, { feedback = it }, id) } }, enabled = !busy) { Text("Verificar identidade", color = LigaDesign.text) }
                    Text("Receber uma primeira associação", color = LigaDesign.text, style = LigaDesign.body)
                    TextButton(onClick = { perform("A criar código de emparelhamento...") { id -> createPairCode(api, keys, { receiverCode = it }, { pending = it }, { feedback = it }, id) } }, enabled = !busy) { Text("Criar PIN", color = LigaDesign.text) }
                    // The receiving section appears only after a code has been created, so pending
                    // requests are always listed under the current PIN.
                    receiverCode?.let { code ->
                        Text("PIN: ${code.pin}", color = LigaDesign.text, style = LigaDesign.body.copy(fontSize = 23.sp))
                        Text("Introduz o ID ${code.deviceId} e este PIN no outro aparelho.", color = LigaDesign.muted, style = LigaDesign.caption)
                        TextButton(onClick = { perform("A consultar pedidos...") { id -> loadPending(api, keys, { pending = it }, { feedback = it }, id) } }, enabled = !busy) { Text("Consultar pedidos pendentes", color = LigaDesign.text) }
                        pending.forEach { item ->
                            Text("Pedido do dispositivo ${item.senderId}", color = LigaDesign.text, style = LigaDesign.caption)
                            Row {
                                // The updater lambda applies the helper's filter to the pending
                                // list as it stands when the helper calls it, not as it stood when
                                // the button was drawn.
                                TextButton(onClick = { perform("A autorizar aparelho...") { id -> authorizePending(api, keys, item, { pending = it(pending) }, { feedback = it }, id) } }, enabled = !busy) { Text("Autorizar", color = LigaDesign.text) }
                                TextButton(onClick = { perform("A rejeitar pedido...") { id -> rejectPending(api, keys, item, { pending = it(pending) }, { feedback = it }, id) } }, enabled = !busy) { Text("Rejeitar", color = LigaDesign.text) }
                            }
                        }
                    }
                    Text("Associar a outro aparelho", color = LigaDesign.text, style = LigaDesign.body)
                    // Input is cut to digits only, at most 8 for the ID and 6 for the PIN,
                    // matching the lengths stated in the intro text.
                    OutlinedTextField(target, { target = it.filter(Char::isDigit).take(8) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("ID do outro aparelho") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("PIN") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    // Evaluated on every recomposition. It is true only when neither normalize
                    // call throws; for example, a 7-digit target fails here.
                    val validTarget = runCatching { LigaNumericDeviceIdV2.normalize(target); LigaPairingPinV2.normalize(pin) }.isSuccess
                    // The request is also disabled when the target equals this device's own ID, so
                    // a device cannot ask to pair with itself.
                    TextButton(onClick = { perform("A pedir autorização ao destino...") { id -> requestAuthorization(api, keys, target, pin, { pin = it }, { claim = it }, { feedback = it }, id) } }, enabled = !busy && validTarget && target != ownId) { Text("Pedir autorização", color = LigaDesign.text) }
                    // The verify button appears only after requestAuthorization has stored a
                    // session ID in claim.
                    claim?.let { sessionId -> TextButton(onClick = { perform("A verificar confirmação...") { id -> verifyClaim(api, keys, sessionId, { feedback = it }, id) } }, enabled = !busy) { Text("Verificar confirmação", color = LigaDesign.text) } }
                    TextButton(onClick = { perform("A consultar dispositivos...") { id -> loadKnown(api, keys, { known = it }, { feedback = it }, id) } }, enabled = !busy) { Text("Consultar dispositivos associados", color = LigaDesign.text) }
                    known.forEach { trusted -> Text("Dispositivo ${trusted.deviceId}", color = LigaDesign.text, style = LigaDesign.caption, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                Text("A associação de aparelhos ainda não envia nem restaura backups. Os backups completos serão guardados localmente no destino, com restauro manual por substituição.", color = LigaDesign.muted, style = LigaDesign.caption)
                if (feedback.isNotBlank()) Text(feedback, color = LigaDesign.text, style = LigaDesign.caption)
            }
        }
    )
}


// Faz a chamada ao servidor V2 para atribuir um ID numérico a este equipamento e guarda-o
// localmente. Se a atribuição falhar, não é criado nenhum ID: apenas avisa o utilizador.
private suspend fun registerDevice(
    api: NumericIdentityApiV2,
    keys: PortalDeviceKeyStore,
    idStore: NumericDeviceIdStoreV2,
    ownId: (String) -> Unit,
    feedback: (String) -> Unit,
    busy: (Boolean) -> Unit,
) {
    // The steps run in order on the IO dispatcher. ownId is set from the stored value only after
    // storeServerAssignment returns, so the screen never shows an ID that was not saved.
    try {
        val assigned = withContext(Dispatchers.IO) { api.register(keys) }
        val savedId = withContext(Dispatchers.IO) { idStore.storeServerAssignment(assigned.deviceId) }
        ownId(savedId)
        feedback("ID atribuído e guardado neste equipamento.")
    } catch (e: CancellationException) {
        throw e
        } catch (e: Exception) {
        // Não cria nenhum ID em caso de falha: apenas avisa.
        feedback("Não foi possível atribuir o ID. Nenhum ID fictício foi criado.")
    } finally {
        // busy must be cleared here, because the caller set it outside perform and nothing else
        // resets it.
        busy(false)
    }
}

// Confirma que o servidor V2 devolve o ID guardado para este equipamento.
// Se o ID devolvido for diferente, lança IllegalStateException.
private suspend fun verifyIdentity(
    api: NumericIdentityApiV2,
    keys: PortalDeviceKeyStore,
    feedback: (String) -> Unit,
    id: String,
) {
        // Asks the server to register again and compares the returned ID with the stored one. A
        // mismatch throws, and perform catches it and shows its generic message instead of this
        // text.
        val assigned = withContext(Dispatchers.IO) { api.register(keys) }
        if (assigned.deviceId != id) error("ID inesperado.")
        feedback("Identidade verificada.")
}

/**
 * Clears any pending list left from an earlier code before the user polls again. The five-minute
 * validity appears only in the message text and is not enforced here.
 */
private suspend fun createPairCode(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, receiverCode: (NumericIdentityApiV2.PairCode?) -> Unit, pending: (List<NumericIdentityApiV2.Pending>) -> Unit, feedback: (String) -> Unit, id: String) { receiverCode(api.open(keys, id)); pending(emptyList()); feedback("Código válido durante 5 minutos. Autoriza o pedido neste aparelho.") }

/**
 * Replaces the whole list. The message depends only on whether the list is empty.
 */
private suspend fun loadPending(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, pending: (List<NumericIdentityApiV2.Pending>) -> Unit, feedback: (String) -> Unit, id: String) { val list = api.pending(keys, id); pending(list); feedback(if (list.isEmpty()) "Sem pedidos a aguardar aprovação." else "Confirma o ID de cada remetente antes de autorizar.") }

/**
 * Drops the request by session ID even when decide returns false, so only the feedback text shows
 * whether pairing was confirmed.
 */
private suspend fun authorizePending(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, item: NumericIdentityApiV2.Pending, pending: ((List<NumericIdentityApiV2.Pending>) -> List<NumericIdentityApiV2.Pending>) -> Unit, feedback: (String) -> Unit, id: String) { val ok = api.decide(keys, id, item.sessionId, true); pending { list -> list.filterNot { it.sessionId == item.sessionId } }; feedback(if (ok) "Dispositivo associado com sucesso." else "A associação não foi confirmada.") }

/**
 * Removes the request locally by session ID, as in authorizePending. The message does not depend
 * on what decide returns.
 */
private suspend fun rejectPending(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, item: NumericIdentityApiV2.Pending, pending: ((List<NumericIdentityApiV2.Pending>) -> List<NumericIdentityApiV2.Pending>) -> Unit, feedback: (String) -> Unit, id: String) { api.decide(keys, id, item.sessionId, false); pending { list -> list.filterNot { it.sessionId == item.sessionId } }; feedback("Pedido rejeitado.") }

/**
 * Order matters: claim is stored first, and the PIN is cleared only after the server accepts the
 * claim. If claim throws, both the PIN field and any earlier session ID stay as they were.
 */
private suspend fun requestAuthorization(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, target: String, pin: String, clearPin: (String) -> Unit, claim: (String?) -> Unit, feedback: (String) -> Unit, id: String) { claim(api.claim(keys, id, target, pin)); clearPin(""); feedback("Pedido enviado. Aprova-o no aparelho de destino.") }

internal suspend fun verifyClaim(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, sessionId: String, feedback: (String) -> Unit, id: String) {
    // Known states map to fixed messages. Any other value is shown raw; for example, "pending"
    // becomes "Estado do pedido: pending".
    val state = api.status(keys, id, sessionId)
    feedback(
        when (state) {
            "claimed" -> "\u00c0 espera de autoriza\u00e7\u00e3o no aparelho de destino."
            "approved" -> "Associa\u00e7\u00e3o confirmada. N\u00e3o ser\u00e1 necess\u00e1rio repetir o PIN."
            "rejected" -> "Associa\u00e7\u00e3o rejeitada no destino."
            "expired" -> "O pedido expirou. Gera outro PIN."
            else -> "Estado do pedido: $state"
        }
    )
}

internal suspend fun loadKnown(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, known: (List<NumericIdentityApiV2.Trusted>) -> Unit, feedback: (String) -> Unit, id: String) {
    // Replaces the shown list and reports its size; three entries give "3 dispositivo(s)
    // associado(s)."
    val list = api.trusted(keys, id)
    known(list)
    feedback(if (list.isEmpty()) "Ainda n\u00e3o existem aparelhos associados." else "${list.size} dispositivo(s) associado(s).")
}
