package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import pt.liga.iptv.backup.LigaNumericDeviceIdV2
import pt.liga.iptv.backup.LigaPublicDeviceIdV1
import pt.liga.iptv.backup.SourceTransferApplyModeV1
import pt.liga.iptv.backup.SourceTransferRecipientV1
import pt.liga.iptv.persistence.SourceEntity

/**
 * Selecção de múltiplas listas + múltiplos destinos.
 * Nenhuma lista sai do aparelho sem acção explícita do utilizador.
 */
@Composable
internal fun SourceTransferPicker(
    sources: List<SourceEntity>,
    pairedDevices: List<PairedLigaDevice>,
    onDismiss: () -> Unit,
    onSend: (List<String>, List<SourceTransferRecipientV1>) -> Unit,
    allowRemoteSend: Boolean = true,
    ownDeviceId: String? = null,
    busy: Boolean = false,
    feedback: String? = null,
    maxDestinations: Int = 12,
    allowReplaceAll: Boolean = true,
    numericIds: Boolean = false,
    allowSendOptions: Boolean = false,
) {
    var selectedSourceIds by remember { mutableStateOf(setOf<String>()) }
    var selectedDeviceIds by remember { mutableStateOf(setOf<String>()) }
    var manualRecipientIds by remember { mutableStateOf(listOf<String>()) }
    var recipientDraft by remember { mutableStateOf("") }
    var recipientError by remember { mutableStateOf<String?>(null) }
    var replaceRecipientIds by remember { mutableStateOf(setOf<String>()) }
    var confirmedReplace by remember { mutableStateOf(false) }
    var hideLinkOnRecipient by remember { mutableStateOf(false) }
    var requestAutomaticAcceptance by remember { mutableStateOf(false) }

    // Selections are intersected with the current ids, so a source or device that disappears stops
    // counting without clearing the stored set. If the same id comes back later, it is selected
    // again.
    val validSources = sources.map { it.id }.toSet()
    val validDevices = pairedDevices.map { it.id }.toSet()
    val sourceSelection = selectedSourceIds.intersect(validSources)
    val deviceSelection = selectedDeviceIds.intersect(validDevices)

    // Order follows the sources list, not the order in which items were ticked.
    val selectedSourcesInOrder = sources.map { it.id }.filter { it in sourceSelection }

    // Paired devices come first, then manual IDs in the order they were added. distinct() drops a
    // manual ID that matches a selected paired device, so it is sent only once.
    val selectedDevicesInOrder = (
        pairedDevices.map { it.id }.filter { it in deviceSelection } +
            manualRecipientIds
        ).distinct()

    // REPLACE_ALL applies only to ids in replaceRecipientIds; every other recipient gets
    // ADD_OR_UPDATE. The hide-link and auto-accept flags take effect only when allowSendOptions is
    // true, so toggles left on from an earlier render are ignored otherwise.
    val recipients = selectedDevicesInOrder.map { id ->
        SourceTransferRecipientV1(
            deviceId = id,
            mode = if (id in replaceRecipientIds) {
                SourceTransferApplyModeV1.REPLACE_ALL
            } else {
                SourceTransferApplyModeV1.ADD_OR_UPDATE
            },
            hideLinkOnRecipient = allowSendOptions && hideLinkOnRecipient,
            requestAutomaticAcceptance = allowSendOptions && requestAutomaticAcceptance,
        )
    }

    // Destinos + ID válido/preenchido que ainda não tenha sido confirmado na lista.
    val parsedDraft = runCatching {
        // normalize may throw on malformed input. runCatching turns that into null, the same
        // result as a blank draft.
        val raw = recipientDraft
        if (raw.isBlank()) {
            null
        } else {
            if (numericIds) LigaNumericDeviceIdV2.normalize(raw) else LigaPublicDeviceIdV1.normalize(raw)
        }
    }.getOrNull()

    // The typed ID is dropped if it is this device's own ID, is already a destination, or the list
    // is already full. Example: with maxDestinations 12, eleven selected destinations let the
    // draft become the twelfth; with twelve selected it is dropped.
    val pendingId = parsedDraft
        ?.takeIf {
            it != ownDeviceId &&
                it !in selectedDevicesInOrder &&
                selectedDevicesInOrder.size < maxDestinations
        }

    // The pending recipient takes the constructor's default mode, and replaceRecipientIds is not
    // checked for it.
    val pendingRecipient = pendingId?.let {
        SourceTransferRecipientV1(
            deviceId = it,
            hideLinkOnRecipient = allowSendOptions && hideLinkOnRecipient,
            requestAutomaticAcceptance = allowSendOptions && requestAutomaticAcceptance,
        )
    }

    // The typed but unconfirmed ID counts as a real destination for the counter, the ready check
    // and onSend.
    val effectiveRecipients = recipients + listOfNotNull(pendingRecipient)
    // If any destination replaces all its lists, sending needs confirmedReplace.
    val replacementRequested = effectiveRecipients.any { it.mode == SourceTransferApplyModeV1.REPLACE_ALL }

    // Sending needs remote send allowed, no send in progress, at least one list, one to
    // maxDestinations destinations, and confirmation if any replacement is requested.
    val ready = allowRemoteSend &&
        !busy &&
        selectedSourcesInOrder.isNotEmpty() &&
        effectiveRecipients.isNotEmpty() &&
        effectiveRecipients.size <= maxDestinations &&
        (!replacementRequested || confirmedReplace)

    // Outside taps and back are ignored while busy, and so is Cancel, so the dialog stays open
    // until the send finishes.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(
                "Enviar listas para outros dispositivos LIGA",
                style = LigaDesign.h2,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Escolhe as listas e os dispositivos de destino. As listas não seleccionadas ficam intactas.",
                    color = LigaDesign.muted,
                    style = LigaDesign.body,
                )

                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 290.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    item {
                        SourceListHeader(
                            sourceSelection = sourceSelection,
                            sources = sources,
                            validSources = validSources,
                            selectedSourceIds = selectedSourceIds,
                            onSelectedSourceIdsChange = { selectedSourceIds = it },
                        )
                    }
                    // The header is still shown when there are no lists; only this message takes
                    // the place of the rows.
                    if (sources.isEmpty()) item { Text("Não existem listas disponíveis.") }
                    // Keys carry a section prefix because the same id can appear as a source, a
                    // manual ID, a paired device and a mode row. LazyColumn requires unique keys.
                    items(items = sources, key = { "source:${it.id}" }) { source ->
                        SourceRow(
                            source = source,
                            sourceSelection = sourceSelection,
                            selectedSourceIds = selectedSourceIds,
                            onSelectedSourceIdsChange = { selectedSourceIds = it },
                        )
                    }

                    item { Spacer(Modifier.height(10.dp)) }
                    item {
                        RecipientInputHeader(numericIds = numericIds)
                    }
                    item {
                        ManualRecipientInput(
                            numericIds = numericIds,
                            ownDeviceId = ownDeviceId,
                            selectedDevicesInOrder = selectedDevicesInOrder,
                            maxDestinations = maxDestinations,
                            recipientDraft = recipientDraft,
                            onRecipientDraftChange = { recipientDraft = it },
                            recipientError = recipientError,
                            onRecipientErrorChange = { recipientError = it },
                            manualRecipientIds = manualRecipientIds,
                            onManualRecipientIdsChange = { manualRecipientIds = it },
                            confirmedReplace = confirmedReplace,
                            onConfirmedReplaceChange = { confirmedReplace = it },
                        )
                    }
                    if (recipientError != null) {
                        item {
                            RecipientErrorMessage(recipientError = recipientError)
                        }
                    }
                    // Manual IDs are listed before paired devices, in the order they were added.
                    items(items = manualRecipientIds, key = { "manual:$it" }) { id ->
                        ManualRecipientRow(
                            id = id,
                            manualRecipientIds = manualRecipientIds,
                            onManualRecipientIdsChange = { manualRecipientIds = it },
                            replaceRecipientIds = replaceRecipientIds,
                            onReplaceRecipientIdsChange = { replaceRecipientIds = it },
                            confirmedReplace = confirmedReplace,
                            onConfirmedReplaceChange = { confirmedReplace = it },
                        )
                    }

                    items(items = pairedDevices, key = { "device:${it.id}" }) { device ->
                        DeviceRow(
                            device = device,
                            deviceSelection = deviceSelection,
                            selectedDeviceIds = selectedDeviceIds,
                            onSelectedDeviceIdsChange = { selectedDeviceIds = it },
                            replaceRecipientIds = replaceRecipientIds,
                            onReplaceRecipientIdsChange = { replaceRecipientIds = it },
                            confirmedReplace = confirmedReplace,
                            onConfirmedReplaceChange = { confirmedReplace = it },
                        )
                    }

                    // This spacer appears only when mode rows follow. When there are none, the
                    // spacer at the end of the list is used instead.
                    if (allowReplaceAll && recipients.isNotEmpty()) {
                        item { Spacer(Modifier.height(10.dp)) }
                    }
                    // Mode rows cover confirmed recipients only, not the typed pending ID. An
                    // empty list hides them when allowReplaceAll is false.
                    items(
                        items = if (allowReplaceAll) recipients else emptyList(),
                        key = { "mode:${it.deviceId}" },
                    ) { recipient ->
                        RecipientModeRow(
                            recipient = recipient,
                            replaceRecipientIds = replaceRecipientIds,
                            onReplaceRecipientIdsChange = { replaceRecipientIds = it },
                            confirmedReplace = confirmedReplace,
                            onConfirmedReplaceChange = { confirmedReplace = it },
                        )
                    }

                    if (allowSendOptions) {
                        item(key = "send-hide-link") {
                            SendHideLinkOption(
                                busy = busy,
                                hideLinkOnRecipient = hideLinkOnRecipient,
                                onHideLinkOnRecipientChange = { hideLinkOnRecipient = it },
                            )
                        }
                        item(key = "send-auto-accept") {
                            SendAutoAcceptOption(
                                busy = busy,
                                requestAutomaticAcceptance = requestAutomaticAcceptance,
                                onRequestAutomaticAcceptanceChange = { requestAutomaticAcceptance = it },
                            )
                        }
                    }

                    // This spacer appears only when there are no mode rows to hold the gap.
                    if (!allowReplaceAll && effectiveRecipients.isNotEmpty()) {
                        item { Spacer(Modifier.height(10.dp)) }
                    }
                    if (replacementRequested) {
                        item(key = "replacement-confirmation") {
                            ReplacementConfirmation(
                                confirmedReplace = confirmedReplace,
                                onConfirmedReplaceChange = { confirmedReplace = it },
                            )
                        }
                    }
                }

                Text(
                    "${selectedSourcesInOrder.size} lista(s) · ${effectiveRecipients.size} destino(s)",
                    color = LigaDesign.muted,
                    style = LigaDesign.caption,
                )
                // The typed ID will be sent even though Adicionar ID was never pressed.
                if (pendingRecipient != null) {
                    Text(
                        "O ID escrito será incluído no envio. Usa Adicionar ID apenas se quiseres mais destinos.",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                    )
                }
                // Shown when the draft failed to normalize or was rejected as own, duplicate or
                // over the limit.
                if (recipientDraft.isNotBlank() && pendingRecipient == null) {
                    Text(
                        "Confirma que introduziste um ID LIGA válido, diferente do próprio e sem duplicados.",
                        color = LigaDesign.error,
                        style = LigaDesign.caption,
                    )
                }
                if (busy) {
                    Text(
                        "A cifrar e enviar as listas seleccionadas...",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                    )
                }
                feedback?.let { Text(it, color = LigaDesign.muted, style = LigaDesign.caption) }
                // When remote send is not allowed, ready is always false, and this message
                // explains why the button stays disabled.
                if (!allowRemoteSend) {
                    Text(
                        "O envio remoto nesta versão ainda não está autorizado. Nenhuma lista será transmitida.",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (ready) onSend(selectedSourcesInOrder, effectiveRecipients) },
                enabled = ready,
            ) {
                Text("Enviar lista(s)")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text("Cancelar")
            }
        },
        modifier = Modifier.widthIn(max = 560.dp),
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    )
}
