/*
 * Pairs a local import result with whether the portal acknowledged it.
 */
package pt.liga.iptv.portal

data class PortalAppliedReceiptV1(
    val localResult: PortalImportResultV1,
    val acknowledgedByPortal: Boolean,
)
