/*
 * Shows a dialog where the user picks which stored lists to send and to which LIGA devices, then
 * passes the ordered list ids and one recipient per destination to onSend. All selection state
 * lives in SourceTransferPicker; the private row composables get current values and report new
 * ones through callbacks, so they hold no state of their own. On each recomposition the picker
 * rebuilds its derived values from that state and the current inputs: the valid selections, the
 * ordered destinations, a recipient for a still-typed ID, and the ready flag. Adding, removing or
 * ticking a destination, or switching its mode, clears the replace confirmation, so it must be
 * ticked again after the last such change.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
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
    // Raw ids the user ticked. They may include ids of lists no longer in sources, so every read
    // goes through sourceSelection below.
    var selectedSourceIds by remember { mutableStateOf(setOf<String>()) }
    // Raw ticked paired-device ids. Like the lists, they are read through deviceSelection.
    var selectedDeviceIds by remember { mutableStateOf(setOf<String>()) }
    // IDs added with "Adicionar ID", in the order they were added. An ID that is this device's own
    // or already chosen is refused before it gets here.
    var manualRecipientIds by remember { mutableStateOf(listOf<String>()) }
    // Already reduced by the field's onValueChange, so it holds at most 8 digits in numeric mode,
    // or at most 17 trimmed characters otherwise.
    var recipientDraft by remember { mutableStateOf("") }
    // Message from the last failed add. Any edit of the draft clears it, and so does a successful
    // add.
    var recipientError by remember { mutableStateOf<String?>(null) }
    // Device ids asked to use REPLACE_ALL. Deselecting or removing a destination drops its id, and
    // only ids in selectedDevicesInOrder are read when building recipients.
    var replaceRecipientIds by remember { mutableStateOf(setOf<String>()) }
    // Cleared by every destination or mode change in the rows below, so a replace request always
    // needs a fresh confirmation.
    var confirmedReplace by remember { mutableStateOf(false) }
    // This flag and the next one are kept while allowSendOptions is false, but they reach
    // recipients only when it is true.
    var hideLinkOnRecipient by remember { mutableStateOf(false) }
    var requestAutomaticAcceptance by remember { mutableStateOf(false) }

    // Rebuilt on every recomposition, so a list or device dropped from the inputs leaves the
    // selection without touching the stored state.
    val validSources = sources.map { it.id }.toSet()
    val validDevices = pairedDevices.map { it.id }.toSet()
    val sourceSelection = selectedSourceIds.intersect(validSources)
    val deviceSelection = selectedDeviceIds.intersect(validDevices)

    // Follows the order of sources, not the click order. With sources A, B, C where C is ticked
    // and then A, the result is [A, C].
    val selectedSourcesInOrder = sources.map { it.id }.filter { it in sourceSelection }

    // Paired devices come first in their given order, then manual IDs in the order added; distinct
    // keeps the first copy. With paired [P1, P2], only P2 ticked, and manual [M1, P2], the result
    // is [P2, M1].
    val selectedDevicesInOrder = (
        pairedDevices.map { it.id }.filter { it in deviceSelection } +
            manualRecipientIds
        ).distinct()

    // Each destination gets ADD_OR_UPDATE unless its id is in replaceRecipientIds. The two
    // send-option flags are the same for every recipient.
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
        // A blank draft gives no pending ID rather than an error.
        val raw = recipientDraft
        if (raw.isBlank()) {
            null
        } else {
            // runCatching with getOrNull turns any exception from normalize into null, so a bad
            // draft only yields no pending recipient.
            if (numericIds) LigaNumericDeviceIdV2.normalize(raw) else LigaPublicDeviceIdV1.normalize(raw)
        }
    }.getOrNull()

    // A typed ID counts as a destination without pressing Adicionar ID, but only if it is not this
    // device, not already chosen, and there is room. With maxDestinations 12 and 11 chosen, it
    // becomes the 12th; with 12 chosen, it is dropped.
    val pendingId = parsedDraft
        ?.takeIf {
            it != ownDeviceId &&
                it !in selectedDevicesInOrder &&
                selectedDevicesInOrder.size < maxDestinations
        }

    // Built without a mode argument, so it takes the constructor's default. It has no mode row
    // below, so it cannot be switched to replace until it is added.
    val pendingRecipient = pendingId?.let {
        SourceTransferRecipientV1(
            deviceId = it,
            hideLinkOnRecipient = allowSendOptions && hideLinkOnRecipient,
            requestAutomaticAcceptance = allowSendOptions && requestAutomaticAcceptance,
        )
    }

    // The pending recipient goes last, after paired and manual destinations, in what onSend
    // receives.
    val effectiveRecipients = recipients + listOfNotNull(pendingRecipient)
    // Derived from the recipients actually sent, so unticking a destination also removes its
    // replace request from this check.
    val replacementRequested = effectiveRecipients.any { it.mode == SourceTransferApplyModeV1.REPLACE_ALL }

    // Sending needs remote send allowed, no send in progress, at least one list and one
    // destination, no more than maxDestinations, and the confirmation if any destination would
    // replace everything. Ticking paired devices is not capped, so ticking more than
    // maxDestinations blocks sending here.
    val ready = allowRemoteSend &&
        !busy &&
        selectedSourcesInOrder.isNotEmpty() &&
        effectiveRecipients.isNotEmpty() &&
        effectiveRecipients.size <= maxDestinations &&
        (!replacementRequested || confirmedReplace)

    // Taps outside the dialog and the back action are ignored while busy, so the dialog stays open
    // during a send. Cancel is disabled for the same reason.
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

                // The 290 dp cap makes long lists scroll inside the dialog, while the summary
                // captions below stay visible.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 290.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // Header with the n/m count and the select-all or clear button.
                    item {
                        SourceListHeader(
                            sourceSelection = sourceSelection,
                            sources = sources,
                            validSources = validSources,
                            selectedSourceIds = selectedSourceIds,
                            onSelectedSourceIdsChange = { selectedSourceIds = it },
                        )
                    }
                    // Stays in place of rows when no lists exist; the header button is then
                    // disabled.
                    if (sources.isEmpty()) item { Text("Não existem listas disponíveis.") }
                    // Each section prefixes its keys, so a manual ID equal to a paired device id
                    // or a list id does not produce two equal keys. LazyColumn requires keys to be
                    // unique.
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
                    // Appears only after a failed add, and disappears on the next edit.
                    if (recipientError != null) {
                        item {
                            RecipientErrorMessage(recipientError = recipientError)
                        }
                    }
                    // Manual destinations are listed in the order added. Their replace mode is set
                    // in the mode rows further down, not here.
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

                    // Shown after the manual IDs here, although paired devices come first in the
                    // send order.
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

                    // Mode rows cover only destinations already added or ticked; the pending typed
                    // ID gets none.
                    if (allowReplaceAll && recipients.isNotEmpty()) {
                        item { Spacer(Modifier.height(10.dp)) }
                    }
                    // Passing an empty list hides every mode row while keeping this section's code
                    // path uniform.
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

                    // Each option applies to every destination at once, since each recipient reads
                    // the same flag.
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

                    // Spacer for layouts without mode rows, which bring their own spacer above.
                    if (!allowReplaceAll && effectiveRecipients.isNotEmpty()) {
                        item { Spacer(Modifier.height(10.dp)) }
                    }
                    // Appears as soon as any recipient to be sent would replace everything; ready
                    // stays false until it is ticked.
                    if (replacementRequested) {
                        item(key = "replacement-confirmation") {
                            ReplacementConfirmation(
                                confirmedReplace = confirmedReplace,
                                onConfirmedReplaceChange = { confirmedReplace = it },
                            )
                        }
                    }
                }

                // The destination count includes the pending typed ID, matching what onSend would
                // receive.
                Text(
                    "${selectedSourcesInOrder.size} lista(s) · ${effectiveRecipients.size} destino(s)",
                    color = LigaDesign.muted,
                    style = LigaDesign.caption,
                )
                // Tells the user the typed ID is sent even if Adicionar ID is never pressed.
                if (pendingRecipient != null) {
                    Text(
                        "O ID escrito será incluído no envio. Usa Adicionar ID apenas se quiseres mais destinos.",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                    )
                }
                // Shown when the draft is not blank but gave no pending ID: it is invalid, this
                // device's own ID, already chosen, or there is no room left.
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
                // Caller-supplied text, shown unchanged.
                feedback?.let { Text(it, color = LigaDesign.muted, style = LigaDesign.caption) }
                // When remote send is not allowed, ready is false whatever else is chosen; this
                // line explains the disabled button.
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
                // The button's click handler checks ready again before passing the ordered list
                // ids and effective recipients to onSend.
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


/** "Listas (n/m)" with one button that selects every list or clears them all. */
@Composable
private fun SourceListHeader(
    sourceSelection: Set<String>,
    sources: List<SourceEntity>,
    validSources: Set<String>,
    selectedSourceIds: Set<String>,
    onSelectedSourceIdsChange: (Set<String>) -> Unit,
) {
    // True only when every list passed in is selected. With no lists it is false, and the button
    // is disabled.
    val all = sources.isNotEmpty() && sourceSelection.size == sources.size
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Listas (${sourceSelection.size}/${sources.size})", color = LigaDesign.text, style = LigaDesign.body, modifier = Modifier.weight(1f))
        // Adds or removes only the current valid ids. Stale ids stay in selectedSourceIds, but
        // sourceSelection still leaves them out.
        TextButton(
            onClick = { onSelectedSourceIdsChange(if (all) selectedSourceIds - validSources else selectedSourceIds + validSources) },
            enabled = sources.isNotEmpty(),
        ) { Text(if (all) "Limpar" else "Todas", color = LigaDesign.accent, style = LigaDesign.caption) }
    }
}

/**
 * Row for one list; a tap anywhere on the row toggles it.
 */
@Composable
private fun SourceRow(
    source: SourceEntity,
    sourceSelection: Set<String>,
    selectedSourceIds: Set<String>,
    onSelectedSourceIdsChange: (Set<String>) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The new set is built from sourceSelection, so any tap also drops stale ids of
                // lists no longer shown.
                onSelectedSourceIdsChange(
                    if (source.id in sourceSelection) sourceSelection - source.id
                    else sourceSelection + source.id
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onCheckedChange null the box only displays the state, and the row's clickable
        // handles the tap, so one tap toggles once.
        Checkbox(checked = source.id in sourceSelection, onCheckedChange = null)
        Text(source.name, color = LigaDesign.text, style = LigaDesign.body)
    }
}

@Composable
private fun RecipientInputHeader(numericIds: Boolean) {
    // The header names the 8-digit form only in numeric mode, matching how the field filters
    // input.
    Text(
        if (numericIds) "Destinos · ID LIGA de 8 números" else "Destinos · ID LIGA",
        color = LigaDesign.text,
        style = LigaDesign.body,
    )
}

/** The typed ID joins the manual destinations when it is valid, not this device's, new and within the limit. */
@Composable
private fun ManualRecipientInput(
    numericIds: Boolean,
    ownDeviceId: String?,
    selectedDevicesInOrder: List<String>,
    maxDestinations: Int,
    recipientDraft: String,
    onRecipientDraftChange: (String) -> Unit,
    recipientError: String?,
    onRecipientErrorChange: (String?) -> Unit,
    manualRecipientIds: List<String>,
    onManualRecipientIdsChange: (List<String>) -> Unit,
    confirmedReplace: Boolean,
    onConfirmedReplaceChange: (Boolean) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Input is reduced as typed. Numeric mode keeps digits up to 8, so "12 34-5678 9" becomes
        // "12345678"; otherwise the text is trimmed and cut to 17 characters. Any edit also clears
        // the error.
        OutlinedTextField(
            value = recipientDraft,
            onValueChange = {
                onRecipientDraftChange(if (numericIds) it.filter(Char::isDigit).take(8) else it.trim().take(17))
                onRecipientErrorChange(null)
            },
            modifier = Modifier.weight(1f),
            singleLine = true,
            label = { Text("ID LIGA destino") },
        )
        // Add runs the same checks as pendingId in the picker, in order, and reports the first one
        // that fails.
        TextButton(
            enabled = recipientDraft.isNotBlank(),
            onClick = {
                val id = runCatching {
                    if (numericIds) LigaNumericDeviceIdV2.normalize(recipientDraft) else LigaPublicDeviceIdV1.normalize(recipientDraft)
                }.getOrNull()
                when {
                    // A normalize failure, caught by runCatching, lands here as null.
                    id == null -> onRecipientErrorChange("ID LIGA inválido.")
                    id == ownDeviceId -> onRecipientErrorChange("O destino não pode ser o próprio equipamento.")
                    id in selectedDevicesInOrder -> onRecipientErrorChange("Este destino já foi adicionado.")
                    // Uses >=, so with a maximum of 12 an add while 12 are chosen is refused. This
                    // is the same bound pendingId uses.
                    selectedDevicesInOrder.size >= maxDestinations -> onRecipientErrorChange("Máximo de $maxDestinations destinos por envio.")
                    else -> {
                        // Appended at the end, which keeps manual IDs in the order added. The
                        // draft is then emptied, so it no longer counts as a pending recipient.
                        onManualRecipientIdsChange(manualRecipientIds + id)
                        onRecipientDraftChange("")
                        onRecipientErrorChange(null)
                        // A new destination asks for the replacement confirmation again.
                        if (confirmedReplace) onConfirmedReplaceChange(false)
                    }
                }
            },
        ) { Text("Adicionar ID") }
    }
}

@Composable
private fun RecipientErrorMessage(recipientError: String?) {
    // orEmpty covers a null value, although the picker calls this only when the error is set.
    Text(recipientError.orEmpty(), color = LigaDesign.error, style = LigaDesign.caption)
}

/**
 * Row for one manually added ID, with a button that removes it.
 */
@Composable
private fun ManualRecipientRow(
    id: String,
    manualRecipientIds: List<String>,
    onManualRecipientIdsChange: (List<String>) -> Unit,
    replaceRecipientIds: Set<String>,
    onReplaceRecipientIdsChange: (Set<String>) -> Unit,
    confirmedReplace: Boolean,
    onConfirmedReplaceChange: (Boolean) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("ID $id", color = LigaDesign.text, style = LigaDesign.body, modifier = Modifier.weight(1f))
        // Removing also drops the replace choice, so a later re-add starts as ADD_OR_UPDATE, and
        // it clears the confirmation.
        TextButton(onClick = {
            onManualRecipientIdsChange(manualRecipientIds - id)
            onReplaceRecipientIdsChange(replaceRecipientIds - id)
            if (confirmedReplace) onConfirmedReplaceChange(false)
        }) { Text("Remover", color = LigaDesign.accent, style = LigaDesign.caption) }
    }
}

/**
 * Row for one paired device; a tap toggles whether it is a destination.
 */
@Composable
private fun DeviceRow(
    device: PairedLigaDevice,
    deviceSelection: Set<String>,
    selectedDeviceIds: Set<String>,
    onSelectedDeviceIdsChange: (Set<String>) -> Unit,
    replaceRecipientIds: Set<String>,
    onReplaceRecipientIdsChange: (Set<String>) -> Unit,
    confirmedReplace: Boolean,
    onConfirmedReplaceChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Like the lists, the new set is built from the valid selection.
                if (device.id in deviceSelection) {
                    onSelectedDeviceIdsChange(deviceSelection - device.id)
                    // Unticking also drops the replace choice, so ticking the device again starts
                    // as ADD_OR_UPDATE.
                    onReplaceRecipientIdsChange(replaceRecipientIds - device.id)
                } else {
                    onSelectedDeviceIdsChange(deviceSelection + device.id)
                }
                // Any toggle, on or off, clears the confirmation.
                if (confirmedReplace) onConfirmedReplaceChange(false)
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows both the display name and the id, so two devices with the same name can be told
        // apart.
        Checkbox(checked = device.id in deviceSelection, onCheckedChange = null)
        Text("${device.displayName} · ${device.id}", color = LigaDesign.text, style = LigaDesign.body)
    }
}

/** Switches one destination between adding/updating and replacing all its lists. */
@Composable
private fun RecipientModeRow(
    recipient: SourceTransferRecipientV1,
    replaceRecipientIds: Set<String>,
    onReplaceRecipientIdsChange: (Set<String>) -> Unit,
    confirmedReplace: Boolean,
    onConfirmedReplaceChange: (Boolean) -> Unit,
) {
    // Read from the recipient the picker built, so it reflects replaceRecipientIds for this
    // device.
    val replace = recipient.mode == SourceTransferApplyModeV1.REPLACE_ALL
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Flips only this device's id in the set. The confirmation is then cleared,
                // whichever way the mode changed.
                onReplaceRecipientIdsChange(if (replace) replaceRecipientIds - recipient.deviceId else replaceRecipientIds + recipient.deviceId)
                if (confirmedReplace) onConfirmedReplaceChange(false)
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Display-only, like the other checkboxes; the row's clickable handles the tap.
        Checkbox(checked = replace, onCheckedChange = null)
        Text("Pedir a ${recipient.deviceId} que substitua todas as listas", color = LigaDesign.text, style = LigaDesign.caption)
    }
}

@Composable
private fun SendHideLinkOption(
    busy: Boolean,
    hideLinkOnRecipient: Boolean,
    onHideLinkOnRecipientChange: (Boolean) -> Unit,
) {
    // The tag lets tests find the row. The clickable is disabled while busy, so the flag cannot
    // change during a send.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("send-hide-link")
            .clickable(enabled = !busy) { onHideLinkOnRecipientChange(!hideLinkOnRecipient) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's clickable toggles the flag, so the box only shows it.
        Checkbox(checked = hideLinkOnRecipient, onCheckedChange = null)
        Column(modifier = Modifier.weight(1f)) {
            Text("Ocultar os nomes no destino", color = LigaDesign.text, style = LigaDesign.body)
            Text("O destino vê apenas «Lista protegida» no lugar de cada nome.", color = LigaDesign.muted, style = LigaDesign.caption)
        }
    }
}

/**
 * Row for the auto-accept request. The flag lives in caller-owned state, so its value is kept
 * across recompositions of this row.
 */
@Composable
private fun SendAutoAcceptOption(
    busy: Boolean,
    requestAutomaticAcceptance: Boolean,
    onRequestAutomaticAcceptanceChange: (Boolean) -> Unit,
) {
                        // Same pattern as the hide-names row: tagged for tests, tap disabled while
                        // busy, and the box only shows the flag.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("send-auto-accept")
                                .clickable(enabled = !busy) {
                                    // Sends the negation of the value passed in; the picker stores
                                    // it.
                                    onRequestAutomaticAcceptanceChange(
                                        !requestAutomaticAcceptance)
                                }
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = requestAutomaticAcceptance,
                                onCheckedChange = null,
                            )
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    "Solicitar aceitação automática",
                                    color = LigaDesign.text,
                                    style = LigaDesign.body,
                                )
                                // States the condition under which the request has effect; the
                                // picker only passes the flag through to each recipient.
                                Text(
                                    "Requer autorização prévia e uma versão LIGA compatível no destino; sem isso, será necessária aceitação manual.",
                                    color = LigaDesign.muted,
                                    style = LigaDesign.caption,
                                )
                            }
                        }
}

/**
 * Row for confirming a full replace. Unlike the auto-accept row it takes no busy flag, so it can
 * always be toggled.
 */
@Composable
private fun ReplacementConfirmation(
    confirmedReplace: Boolean,
    onConfirmedReplaceChange: (Boolean) -> Unit,
) {
                        // Tagged for tests. The row toggles the picker's confirmation flag, which
                        // ready requires whenever a replace is requested.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("source-transfer-replace-confirm")
                                .clickable {
                                    onConfirmedReplaceChange(!confirmedReplace)
                                }
                                .padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox has its own tag, so tests can read its checked state
                            // apart from the row.
                            Checkbox(
                                checked = confirmedReplace,
                                onCheckedChange = null,
                                modifier = Modifier.testTag(
                                    "source-transfer-replace-confirm-check",
                                ),
                            )
                            // Styled with the error colour to mark that the recipients' lists
                            // would be replaced entirely.
                            Text(
                                "Confirmo o pedido de substituição total. Cada destinatário terá de confirmar novamente no seu dispositivo.",
                                color = LigaDesign.error,
                                style = LigaDesign.caption,
                            )
                        }
}
