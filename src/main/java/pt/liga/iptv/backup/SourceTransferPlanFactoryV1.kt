/*
 * Validates a request to send sources from one device to several recipients and builds the plan
 * from it. Each check uses require, so bad input throws IllegalArgumentException with a Portuguese
 * message and no plan is returned. Each recipient's mode comes either from recipientModes or from
 * the shared mode, and every recipient that ends up replacing all lists needs a matching
 * confirmation.
 */
package pt.liga.iptv.backup

object SourceTransferPlanFactoryV1 {
    const val MAX_RECIPIENTS = 32
    const val MAX_SOURCES = 250

    fun create(
        batchId: String,
        senderDeviceId: String,
        recipientDeviceIds: List<String>,
        allSources: List<SourceTransferSummaryV1>,
        selectedSourceIds: List<String>,
        mode: SourceTransferApplyModeV1 = SourceTransferApplyModeV1.ADD_OR_UPDATE,
        confirmedReplace: Boolean = false,
        createdAtMs: Long,
        recipientModes: List<SourceTransferRecipientV1>? = null,
        confirmedReplaceRecipients: Set<String> = emptySet(),
    ): SourceTransferPlanV1 {
        require(batchId.isNotBlank() && batchId.length <= 128 && batchId.matches(Regex("[A-Za-z0-9_-]+"))) { "Lote de envio inválido." }
        require(senderDeviceId.isNotBlank() && senderDeviceId.length <= 128) { "Dispositivo de origem inválido." }
        require(createdAtMs > 0) { "Data de envio inválida." }
        // Recipients must be unique, with at least one and at most MAX_RECIPIENTS; the next check
        // also rejects the sender as its own recipient.
        require(recipientDeviceIds.isNotEmpty() && recipientDeviceIds.size <= MAX_RECIPIENTS &&
            recipientDeviceIds.distinct().size == recipientDeviceIds.size) { "Dispositivos de destino inválidos." }
        require(recipientDeviceIds.all { it.isNotBlank() && it.length <= 128 && it != senderDeviceId }) {
            "Dispositivos de destino inválidos."
        }
        require(allSources.size in 1..MAX_SOURCES && allSources.distinctBy { it.sourceId }.size == allSources.size) {
            "Conjunto de listas inválido."
        }
        require(allSources.all {
            it.sourceId.isNotBlank() && it.sourceId.length <= 256 && it.name.isNotBlank() && it.name.length <= 4096 &&
                it.protocol in setOf("M3U", "XTREAM", "STALKER") && it.revision.isNotBlank() && it.revision.length <= 256
        }) { "Metadados das listas inválidos." }
        val availableIds = allSources.map { it.sourceId }.toSet()
        require(selectedSourceIds.isNotEmpty() && selectedSourceIds.size <= MAX_SOURCES &&
            selectedSourceIds.distinct().size == selectedSourceIds.size &&
            selectedSourceIds.all { it in availableIds }) {
            "Escolha uma ou mais listas válidas para enviar."
        }
        val recipientChoices = recipientModes ?: recipientDeviceIds.map {
            SourceTransferRecipientV1(it, mode)
        }
        // Modes must follow recipientDeviceIds in the same order, so recipients [A, B] with modes
        // listed for [B, A] are rejected.
        require(recipientChoices.map { it.deviceId } == recipientDeviceIds) { "Modo de importação inválido para os destinatários." }
        val destructiveRecipients = recipientChoices.filter {
            it.mode == SourceTransferApplyModeV1.REPLACE_ALL
        }.map { it.deviceId }.toSet()
        // Every recipient set to replace all lists must have confirmed it.
        val approved = if (recipientModes == null) {
            // Without per-recipient modes, the single confirmedReplace flag covers every
            // recipient: mode REPLACE_ALL for A and B passes with confirmedReplace true and an
            // empty set. With explicit modes the flag is ignored.
            confirmedReplace || confirmedReplaceRecipients.containsAll(destructiveRecipients)
        } else confirmedReplaceRecipients.containsAll(destructiveRecipients)
        require(approved) { "É necessário confirmar o pedido de substituição nos destinatários." }
        // Confirming a recipient that will not replace everything also fails, e.g. a confirmation
        // for A when A only adds or updates.
        require(confirmedReplaceRecipients.all { it in destructiveRecipients }) {
            "Confirmação de substituição incoerente."
        }
        val selected = selectedSourceIds.toSet()
        // Sources keep the order of allSources, not the selection order, and the plan's mode stays
        // the shared default even when recipientModes differ.
        return SourceTransferPlanV1(batchId, senderDeviceId, recipientDeviceIds.toList(), allSources.filter { it.sourceId in selected }, mode, createdAtMs, recipientChoices)
    }
}
