/*
 * One DownloadManager row: status code, bytes received so far, failure reason.
 */
package pt.liga.iptv.update

data class LigaSystemDownloadStatus(
    val status: Int,
    val received: Long,
    val reason: Int,
)
