package pt.liga.iptv.portal

/** Result of scanning an inbox: the readable deliveries and the number of unreadable ones. */
data class PortalInboxScanV1(
    val readable: List<PortalPreparedDeliveryV1>,
    val unreadableCount: Int
)
