/*
 * Builds source share grants. issue creates a root grant with no parent, and forward builds a
 * child from a grant the sender holds. Both first run checkMetadata, then apply rules that keep a
 * child no wider than its parent: a subset of its sources, no later expiry and a hop budget that
 * never grows. Any failed rule throws IllegalArgumentException through require.
 */
package pt.liga.iptv.backup

object SourceSharePolicyV1 {
    const val MAX_EXTERNAL_HOPS = 4
    const val MAX_SOURCES = 250

    fun issue(
        grantId: String,
        issuerDeviceId: String,
        recipientDeviceId: String,
        selectedSourceIds: List<String>,
        allowResharing: Boolean,
        externalHops: Int,
        nowMs: Long,
        expiresAtMs: Long
    ): SourceShareGrantV1 {
        checkMetadata(grantId, issuerDeviceId, recipientDeviceId, selectedSourceIds, nowMs, expiresAtMs)
        require(externalHops in 0..MAX_EXTERNAL_HOPS)
        // Without resharing, the hop count must be zero; for example allowResharing=false with
        // externalHops=2 throws.
        require(allowResharing || externalHops == 0) { "Não é permitido delegar listas sem autorização de partilha." }
        // canShareExternally needs both resharing and at least one hop, so allowResharing=true
        // with externalHops=0 gives a grant that cannot reshare.
        return SourceShareGrantV1(
            grantId = grantId, issuerDeviceId = issuerDeviceId, holderDeviceId = recipientDeviceId, parentGrantId = null,
            sourceIds = selectedSourceIds.toList(), canShareExternally = allowResharing && externalHops > 0,
            externalHopsRemaining = externalHops, expiresAtMs = expiresAtMs
        )
    }

    fun forward(
        parent: SourceShareGrantV1,
        grantId: String,
        senderDeviceId: String,
        recipientDeviceId: String,
        selectedSourceIds: List<String>,
        kind: SourceShareRecipientKindV1,
        sameGroupVerifiedByServer: Boolean,
        allowRecipientToReshare: Boolean,
        nowMs: Long,
        expiresAtMs: Long
    ): SourceShareGrantV1 {
        checkMetadata(grantId, senderDeviceId, recipientDeviceId, selectedSourceIds, nowMs, expiresAtMs)
        // Only the current holder of the parent may forward it.
        require(senderDeviceId == parent.holderDeviceId) { "A origem não tem autorização para reenviar esta partilha." }
        // Rejects a child id equal to the parent's id or the grandparent's id.
        require(grantId != parent.grantId)
        require(parent.parentGrantId != grantId)
        // The parent must still be valid now, and the child may not outlive it.
        require(parent.expiresAtMs > nowMs && expiresAtMs <= parent.expiresAtMs) { "A partilha original expirou ou a nova validade é excessiva." }
        // Sources must be a subset of the parent's, so a forward can narrow the list but never add
        // to it.
        require(selectedSourceIds.all(parent.sourceIds::contains)) { "Não é permitido adicionar listas que não foram recebidas." }
        // Sharing with one's own paired device keeps the hop budget; sharing with another person spends one hop.
        val remaining = when (kind) {
            SourceShareRecipientKindV1.OWN_PAIRED_DEVICE -> {
                require(sameGroupVerifiedByServer) { "Dispositivo próprio não emparelhado." }
                parent.externalHopsRemaining
            }
            SourceShareRecipientKindV1.OTHER_PERSON -> {
                require(parent.canShareExternally && parent.externalHopsRemaining > 0) { "Esta lista não permite reenvio a outras pessoas." }
                parent.externalHopsRemaining - 1
            }
        }
        // Checks resharing against the budget left after this hop: a parent with 1 hop sent to
        // OTHER_PERSON leaves 0, so allowRecipientToReshare=true throws.
        require(!allowRecipientToReshare || (parent.canShareExternally && remaining > 0)) { "O destinatário não pode receber mais permissões que a origem." }
        return SourceShareGrantV1(
            grantId = grantId, issuerDeviceId = senderDeviceId, holderDeviceId = recipientDeviceId,
            parentGrantId = parent.grantId, sourceIds = selectedSourceIds.toList(),
            canShareExternally = allowRecipientToReshare,
            externalHopsRemaining = if (allowRecipientToReshare) remaining else 0,
            expiresAtMs = expiresAtMs
        )
    }

    /**
     * Shared input checks for issue and forward, run before any rule about the parent.
     */
    private fun checkMetadata(grantId: String, issuerDeviceId: String, recipientDeviceId: String, sourceIds: List<String>, nowMs: Long, expiresAtMs: Long) {
        // Grant ids are 8 to 128 letters, digits, underscores or hyphens.
        require(grantId.matches(Regex("[A-Za-z0-9_-]{8,128}")))
        require(issuerDeviceId.isNotBlank() && issuerDeviceId.length <= 128)
        require(recipientDeviceId.isNotBlank() && recipientDeviceId.length <= 128 && recipientDeviceId != issuerDeviceId)
        require(nowMs > 0L && expiresAtMs > nowMs)
        // The list must be non-empty, at most MAX_SOURCES long, free of duplicates, and each id
        // non-blank and at most 256 characters.
        require(sourceIds.isNotEmpty() && sourceIds.size <= MAX_SOURCES && sourceIds.distinct().size == sourceIds.size && sourceIds.all { it.isNotBlank() && it.length <= 256 }) { "Escolhe apenas as listas autorizadas." }
    }
}
