package pt.liga.iptv.providers

/**
 * Describes a Stalker catalogue page whose item count does not fit within the
 * declared server page size.
 *
 * @property issue Issue identifier.
 * @property module Endpoint module that reported the declared page size.
 * @property page Page number that contained too many records.
 * @property before Number of records imported before the page.
 * @property rows Number of records reported by the current page.
 * @property expected Total number declared by earlier pages.
 * @property declared Server page size already established.
 */
data class StalkerPageIssue(
    val issue: String,
    val module: String,
    val page: Int,
    val before: Int,
    val rows: Int,
    val expected: Int,
    val declared: Int,
)
