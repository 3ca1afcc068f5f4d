/*
 * Downloads an update APK through Android's DownloadManager into app-specific external storage,
 * then copies it to the destination once its size checks out. The suspend function enqueues one
 * request and polls its row every 500 ms. Inside an overall timeout it reports each byte-count
 * increase and aborts on oversize, a stall, a failed status or an unknown status. ligaOtaIsStalled
 * does the stall test, and ligaOtaSystemFailure turns a failure reason into an exception. The
 * finally block removes the system entry and the temporary file whatever the outcome.
 */
package pt.liga.iptv.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

private const val OTA_USER_AGENT_ANDROID =
    "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/131.0.0.0 Mobile Safari/537.36"

/**
 * Caps the whole wait, from polling through validation and copy; on expiry withTimeout throws a
 * cancellation exception and the finally block still cleans up.
 */
private const val SYSTEM_TRANSFER_TIMEOUT_MS = 180_000L

/**
 * Counted from the last byte-count increase, not from the start: bytes growing at t=10 s and then
 * nothing until t=35 s counts as a stall.
 */
private const val NO_PROGRESS_TIMEOUT_MS = 25_000L

fun ligaOtaIsStalled(elapsedWithoutBytes: Long): Boolean =
    elapsedWithoutBytes >= NO_PROGRESS_TIMEOUT_MS

/**
 * Reasons 400..599 are HTTP status codes and map to LigaOtaResponseException; any other reason,
 * such as the DownloadManager ERROR_ codes from 1000 up, becomes a plain IOException.
 */
fun ligaOtaSystemFailure(reason: Int): Exception =
    if (reason in 400..599) {
        LigaOtaResponseException(reason)
    } else {
        IOException("Falha do serviço de transferências Android (código $reason).")
    }

suspend fun downloadLigaOtaViaAndroid(
    context: Context,
    url: String,
    destination: File,
    expectedSize: Long,
    onProgress: (Long) -> Unit,
    onStage: (String) -> Unit = {},
): LigaOtaBytes = withContext(ligaOtaDispatcher) {
    onStage("serviço")
    // Zero, negative or over-250 MB sizes fail with IllegalArgumentException before anything is
    // enqueued.
    require(expectedSize in 1..250_000_000L)
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        ?: throw IOException("Serviço de transferências Android indisponível.")
    onStage("destino")
    val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        ?: throw IOException("Armazenamento temporário Android indisponível.")
    // The elapsed-realtime suffix keeps names apart across attempts with the same size, and any
    // leftover with the same name is deleted just below.
    val fileName = "liga-ota-$expectedSize-${SystemClock.elapsedRealtime()}.apk"
    val temporary = File(directory, fileName)
    if (temporary.exists() && !temporary.delete()) {
        throw IOException("Não foi possível preparar a transferência Android.")
    }
    // Accept-Encoding identity asks for an uncompressed body, so the bytes on disk can be compared
    // directly with expectedSize.
    val request = DownloadManager.Request(Uri.parse(url))
        .setMimeType("application/vnd.android.package-archive")
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
        .addRequestHeader("User-Agent", OTA_USER_AGENT_ANDROID)
        .addRequestHeader("Accept", "application/vnd.android.package-archive")
        .addRequestHeader("Accept-Encoding", "identity")
    onStage("enfileirar")
    val id = manager.enqueue(request)
    onStage("espera")
    // The system download entry and its temporary file are dropped whether the transfer succeeds or fails.
    try {
        withTimeout(SYSTEM_TRANSFER_TIMEOUT_MS) {
            // Only increases update these, so a count that drops or repeats never resets the stall
            // clock.
            var lastReceived = 0L
            var lastProgressAt = SystemClock.elapsedRealtime()
            while (true) {
                currentCoroutineContext().ensureActive()
                // A null cursor or an empty row means the entry was removed outside this loop, and
                // the transfer ends with an IOException.
                val cursor = manager.query(DownloadManager.Query().setFilterById(id))
                    ?: throw IOException("Transferência Android desapareceu.")
                val status = cursor.use { current ->
                    if (!current.moveToFirst()) {
                        throw IOException("Transferência Android não encontrada.")
                    }
                    LigaSystemDownloadStatus(
                        status = current.getInt(
                            current.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                        ),
                        received = current.getLong(
                            current.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                        ),
                        reason = current.getInt(
                            current.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON),
                        ),
                    )
                }
                // Checked before progress is reported, so a count above the approved size is never
                // passed to onProgress.
                if (status.received > expectedSize) {
                    throw IOException("Transferência excedeu tamanho aprovado.")
                }
                if (status.received > lastReceived) {
                    lastReceived = status.received
                    lastProgressAt = SystemClock.elapsedRealtime()
                    onProgress(lastReceived)
                }
                when (status.status) {
                    DownloadManager.STATUS_PENDING,
                    DownloadManager.STATUS_RUNNING,
                    DownloadManager.STATUS_PAUSED,
                    -> {
                        // PAUSED counts toward the stall too, so a download waiting for network
                        // fails after 25 s without growth.
                        if (ligaOtaIsStalled(SystemClock.elapsedRealtime() - lastProgressAt)) {
                            throw SocketTimeoutException("Transferência Android sem progresso.")
                        }
                        delay(500)
                    }
                    // break only leaves the loop, so validation and the copy still run under the
                    // same timeout.
                    DownloadManager.STATUS_SUCCESSFUL -> break
                    DownloadManager.STATUS_FAILED -> {
                        throw ligaOtaSystemFailure(status.reason)
                    }
                    else -> throw IOException("Estado inesperado da transferência Android.")
                }
            }
            onStage("validar")
            // A SUCCESSFUL status is not trusted alone: the file must exist and match expectedSize
            // exactly.
            if (!temporary.isFile || temporary.length() != expectedSize) {
                throw IOException("Transferência Android incompleta.")
            }
            // The copy reads the temporary file before the finally block deletes it; an empty
            // callback is passed because progress was already reported while polling.
            return@withTimeout temporary.inputStream().use { input ->
                saveLigaOtaStream(input, destination, expectedSize) { }
            }
        }
    } finally {
        manager.remove(id)
        // delete returns false without throwing if the file is already gone.
        temporary.delete()
    }
}
