package pt.liga.iptv.persistence

/**
 * Portal paging progress of one source module; expected is -1 while any category total is unknown.
 */
data class PortalProgressRow(
    val categories: Int,
    val completed: Int,
    val received: Int,
    val expected: Int,
)
