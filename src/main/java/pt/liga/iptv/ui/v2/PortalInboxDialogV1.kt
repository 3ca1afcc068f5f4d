/*
 * A Compose dialog for receiving source lists through the portal. It registers the device, checks
 * the inbox and lets the user open one pending delivery to accept or reject it. All state lives in
 * remembered Compose variables. A non-null selected swaps the whole function over to
 * SourceTransferReceiveDialog, and the early return keeps the inbox AlertDialog from also being
 * shown. Every call to operations goes through the local run helper, which allows only one action
 * at a time and turns errors into the shared feedback text that both views display.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import pt.liga.iptv.backup.SourceTransferApplyModeV1
import pt.liga.iptv.portal.PortalPreparedDeliveryV1
import pt.liga.iptv.portal.PortalReceiverOperationsV1
import pt.liga.iptv.portal.PortalUiErrorV1

@Composable
fun PortalInboxDialogV1(
    publicDeviceId: String,
    existingSourceCount: Int,
    operations: PortalReceiverOperationsV1,
    onDismiss: () -> Unit
) {
    // Only an ID of exactly eight digits counts as the production portal: "12345678" matches, but
    // "1234567" and "12345678a" do not. The result is recomputed only when publicDeviceId changes.
    val isProductionPortal = remember(publicDeviceId) {
        publicDeviceId.matches(Regex("^[0-9]{8}$"))
    }
    // This scope belongs to the composition, so leaving it cancels a running action. That is why
    // run rethrows cancellation instead of showing it as feedback.
    val scope = rememberCoroutineScope()
    var pending by remember { mutableStateOf<List<PortalPreparedDeliveryV1>>(emptyList()) }
    var selected by remember { mutableStateOf<PortalPreparedDeliveryV1?>(null) }
    var isWorking by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }
    var enrollmentCode by remember { mutableStateOf("") }

    // Runs one action at a time; failures other than cancellation are shown as feedback.
    fun run(block: suspend () -> Unit) {
        // A tap made while an action is running is dropped, not queued. isWorking is set before
        // launch, so two taps in the same frame cannot both start.
        if (isWorking) return
        isWorking = true
        scope.launch {
            try {
                block()
            } catch (error: Exception) {
                // Rethrowing lets cancellation propagate, and the finally block still clears
                // isWorking.
                if (error is CancellationException) throw error
                feedback = PortalUiErrorV1.display(error)
            } finally {
                isWorking = false
            }
        }
    }

    // While a delivery is open, only the receive dialog is composed, and onDismiss of the outer
    // dialog is not reachable from here.
    selected?.let { delivery ->
        // Hidden deliveries show numbered placeholders instead of the real list names.
        val labels = if (delivery.hideLinkOnRecipient) {
            // The count is kept but the names are not: three hidden names become "Lista protegida
            // 1", "Lista protegida 2" and "Lista protegida 3".
            delivery.sourceNames.mapIndexed { index, _ -> "Lista protegida ${index + 1}" }
        } else {
            delivery.sourceNames
        }
        // Dismissing is ignored while an action runs, so the delivery stays selected until accept
        // or reject finishes. Destructive replace is always passed as not allowed from this
        // screen.
        SourceTransferReceiveDialog(
            incomingSourceNames = labels,
            existingSourceCount = existingSourceCount,
            requestedMode = delivery.requestedMode,
            requestAutomaticAcceptance = delivery.requestAutomaticAcceptance,
            onDismiss = { if (!isWorking) { selected = null; feedback = null } },
            onAccept = { mode ->
                run {
                    // The inbox is fetched again after accepting so the accepted delivery drops
                    // out of pending. If accept or checkInbox throws, selected stays set and the
                    // error appears as feedback in the receive dialog.
                    val receipt = operations.accept(delivery, mode)
                    pending = operations.checkInbox()
                    selected = null
                    feedback = buildString {
                        append(
                            when (mode) {
                                SourceTransferApplyModeV1.REPLACE_ALL -> "Lista substituída com segurança."
                                SourceTransferApplyModeV1.ADD_OR_UPDATE -> "Lista adicionada com segurança."
                            }
                        )
                        // A missing portal acknowledgement still counts as a local success; it
                        // only appends a warning to the message.
                        if (!receipt.acknowledgedByPortal) {
                            append(" A lista ficou preservada, mas o acesso remoto não foi confirmado.")
                        }
                    }
                }
            },
            allowDestructiveReplace = false,
            onReject = {
                run {
                    // Rejecting follows the same order as accepting: act, fetch the inbox again,
                    // then close the receive dialog.
                    operations.reject(delivery)
                    pending = operations.checkInbox()
                    selected = null
                    feedback = "Pedido rejeitado. Nenhuma lista foi importada."
                }
            },
            busy = isWorking,
            feedback = feedback
        )
        return
    }

    // Closing is blocked while an action runs, both by outside dismissal and by the disabled
    // Fechar button.
    AlertDialog(
        onDismissRequest = { if (!isWorking) onDismiss() },
        confirmButton = { TextButton(onClick = onDismiss, enabled = !isWorking) { Text("Fechar") } },
        modifier = Modifier.widthIn(max = 560.dp),
        title = { Text(if (isProductionPortal) "Portal LIGA · Receber listas" else "Caixa de entrada LIGA · testes") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("ID público: $publicDeviceId", color = LigaDesign.text, style = LigaDesign.body)
                Text(
                    if (isProductionPortal) {
                        "Recebe listas cifradas enviadas para este ID, mesmo que o aparelho estivesse desligado na altura do envio. Confirma cada importação."
                    } else {
                        "Exige uma APK paralela de testes e um Worker staging autorizado."
                    },
                    color = LigaDesign.muted,
                    style = LigaDesign.caption
                )
                if (!isProductionPortal) {
                    // Input is trimmed and cut to 43 characters, so the stored code can never be
                    // longer. Shorter non-empty codes are refused at registration.
                    OutlinedTextField(
                        value = enrollmentCode,
                        onValueChange = { enrollmentCode = it.trim().take(43) },
                        modifier = Modifier.fillMaxWidth().testTag("portal-enrollment-code"),
                        singleLine = true,
                        enabled = !isWorking,
                        label = { Text("Código de registo staging") },
                        supportingText = { Text("43 caracteres URL-safe; enviado apenas por HTTPS.") },
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
                TextButton(
                    enabled = !isWorking,
                    onClick = {
                        // The numeric portal registers without an enrollment code.
                        val code = if (isProductionPortal) "" else enrollmentCode
                        run {
                            // An empty code passes this check, so a staging registration with an
                            // empty field still calls registerDevice with an empty string.
                            if (code.isNotEmpty() && code.length != 43) {
                                feedback = "Indique o código de 43 caracteres antes de registar."
                            } else {
                                val registered = operations.registerDevice(code)
                                // The field is cleared only after registerDevice returns. If it
                                // throws, the typed code is kept for another try.
                                enrollmentCode = ""
                                feedback = if (registered) "Aparelho autorizado." else "O Portal não confirmou o registo deste aparelho."
                            }
                        }
                    }
                ) { Text(if (isProductionPortal) "Registar este aparelho" else "Registar staging neste aparelho") }
                TextButton(
                    enabled = !isWorking,
                    onClick = {
                        run {
                            // pending is replaced as a whole. For example, two deliveries give the
                            // text "2 lista(s) disponíveis para confirmação manual."
                            pending = operations.checkInbox()
                            feedback = if (pending.isEmpty()) {
                                "Não há listas por descarregar neste momento."
                            } else {
                                "${pending.size} lista(s) disponíveis para confirmação manual."
                            }
                        }
                    }
                ) { Text("Verificar listas recebidas") }
                if (isWorking) {
                    Text("A executar operação pedida...", color = LigaDesign.muted, style = LigaDesign.caption)
                }
                // The number shown is the position in the current pending list, not an identifier.
                // Opening an entry clears any old feedback first.
                pending.forEachIndexed { index, delivery ->
                    TextButton(
                        enabled = !isWorking,
                        onClick = { feedback = null; selected = delivery }
                    ) {
                        // Protocol names are lowercased and made distinct, so sources using the
                        // same protocol twice list it once.
                        Text(
                            "Abrir pedido ${index + 1} · ${delivery.sourceNames.size} lista(s) · ${delivery.payload.sources.map { it.config.protocol.name.lowercase() }.distinct().joinToString()}",
                            color = LigaDesign.text,
                            style = LigaDesign.body
                        )
                    }
                }
                // The same feedback shows here and in the receive dialog, so messages from accept
                // or reject stay visible after that dialog closes.
                feedback?.let { Text(it, color = LigaDesign.muted, style = LigaDesign.caption) }
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}
