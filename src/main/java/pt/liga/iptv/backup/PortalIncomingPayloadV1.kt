package pt.liga.iptv.backup

/** Conteúdo autenticado de uma entrega: fontes pedidas e preferências de entrega. */
class PortalIncomingPayloadV1(
    val requestedMode: SourceTransferApplyModeV1,
    val createdAtMs: Long,
    val sources: List<PortalIncomingSourceV1>,
    val hideLinkOnRecipient: Boolean = false,
    val requestAutomaticAcceptance: Boolean = false,
) {
    val sourceNames: List<String> get() = sources.map { source -> source.name }

    /**
     * The sources can carry passwords and headers, so logging prints no field values.
     */
    override fun toString(): String = "PortalIncomingPayloadV1(redacted)"
}
