/*
 * Mutable tallies collected while parsing a page: row count, optional total, page size and auth
 * code.
 */
package pt.liga.iptv.providers

data class PageInfo(
    var rows: Int = 0,
    var total: Int? = null,
    var pageSize: Int? = null,
    var sawArray: Boolean = false,
    var authCode: Int? = null,
)
