/*
 * Receive-side relay state whose defaults mean reception is disabled with nothing pending.
 */
package pt.liga.iptv.portal

data class RelayReceiveStateV1(
    val code: String = "",
    val status: String = "Recepção desactivada.",
    val pending: PortalPreparedDeliveryV1? = null,
    val connected: Boolean = false,
)
