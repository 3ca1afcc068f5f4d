/*
 * Records a short fingerprint of uncaught exceptions to a marker file in no-backup storage and, on
 * a later launch, reads it back and joins it with Android's historical process exit reasons into a
 * Portuguese diagnostic text. install chains a writing handler in front of the existing default
 * handler, and load validates the marker, queries exit history and fills the three volatile
 * fields. report reads only those fields, so until load has run it returns the initial "not yet
 * queried" summary.
 */
package pt.liga.iptv.repository

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Build
import java.io.File
import java.security.GeneralSecurityException
import java.security.ProviderException

internal object ProcessDiagnostics {
    /**
     * Timestamp parsed from the validated marker paired with the full marker text; null when no
     * valid marker was found.
     */
    @Volatile private var exceptionMarker: Pair<Long, String>? = null
    @Volatile private var summary = "Saída do processo: ainda não consultada."
    @Volatile private var events: List<Pair<Long, String>> = emptyList()

    /**
     * With clearedAt 0 the summary from load is returned as is; otherwise only exit events and the
     * marker strictly newer than clearedAt are shown, e.g. clearedAt 1000 hides an event at 1000
     * but keeps one at 1001.
     */
    fun report(clearedAt: Long = 0L): String {
        if (clearedAt == 0L) return summary
        val visible = events.filter { it.first > clearedAt }.joinToString("; ") { it.second }
            .ifEmpty { "sem registos posteriores à limpeza" }
        val marker = exceptionMarker?.takeIf { it.first > clearedAt }?.second
            ?: "sem registo posterior à limpeza"
        return "Histórico de saída do processo: $visible. Marcador de excepção local: $marker. " +
            "Uma saída por actualização/utilizador não é um crash. " +
            "Motivo3 indica pressão de memória do sistema; não prova OutOfMemoryError Java."
    }

    fun install(context: Context) {
        val marker = File(context.noBackupFilesDir, "last-exit-safe")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The marker is written before delegating, and runCatching keeps a failed write from
        // stopping the previous handler from running.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // The "<millis> <fingerprint>" layout is the one load's regex accepts.
                marker.writeText("${System.currentTimeMillis()} ${crashFingerprint(error)}")
            }
            previous?.uncaughtException(thread, error)
        }
    }

    fun load(context: Context) {
        // Accepts millis plus a category, optionally followed by type and symbol sections whose
        // length caps fit crashFingerprint's truncation.
        val safeMarker = Regex(
            "[0-9]+ (OOM|SQLITE|KEYSTORE|UNCAUGHT)(?:[|][A-Za-z0-9_]{1,48}[|][A-Za-z0-9_.$:-]{1,98})?",
        )
        val previousMarker = try {
            val markerFile = File(context.noBackupFilesDir, "last-exit-safe")
            // The size check comes before reading; any read failure leaves the marker null.
            if (markerFile.isFile && markerFile.length() < 256L) {
                markerFile.readText().takeIf(safeMarker::matches)
            } else null
        } catch (e: Exception) {
            null
        }
        // The digits before the first space become the timestamp that report compares with
        // clearedAt.
        exceptionMarker = previousMarker?.substringBefore(' ')?.toLong()?.let { it to previousMarker }
        val androidHistory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val manager = context.getSystemService(ActivityManager::class.java)!!
                // Pid 0 requests exits of any process in this package, capped at 10 entries.
                val exits = manager.getHistoricalProcessExitReasons(context.packageName, 0, 10)
                val entries = exits.map { exit ->
                    exit.timestamp to (
                        "data=${exit.timestamp}, motivo=${exit.reason} (${reasonLabel(exit.reason)}), " +
                            "estado=${exit.status}, PSS=${exit.pss} KiB, RSS=${exit.rss} KiB"
                        )
                }
                // events changes only here, so a failed query or an older API keeps whatever it
                // held before.
                events = entries
                entries.joinToString("; ") { it.second }.ifEmpty { "sem registos Android" }
            } catch (e: Exception) {
                "consulta Android indisponível"
            }
        } else {
            "histórico Android requer API30+"
        }
        summary = "Histórico de saída do processo: $androidHistory. " +
            "Marcador histórico de excepção local: " + (previousMarker ?: "sem registo") + ". " +
            "Uma saída por actualização/utilizador não é um crash. " +
            "Motivo3 indica pressão de memória do sistema; não prova OutOfMemoryError Java."
    }

    /**
     * An OutOfMemoryError yields only "OOM"; other errors yield "CATEGORY|Type|symbol", e.g.
     * "SQLITE|SQLiteException|repository.Foo.bar:42", with characters filtered to those load's
     * regex allows.
     */
    internal fun crashFingerprint(error: Throwable): String {
        val category = classify(error)
        if (error is OutOfMemoryError) return category
        val type = error.javaClass.simpleName.filter { it.isLetterOrDigit() || it == '_' }
            .take(48).ifEmpty { "Throwable" }
        // Uses the first frame inside the app's own package; without one the symbol is
        // "external:0".
        val frame = error.stackTrace.firstOrNull { it.className.startsWith("pt.liga.iptv.") }
        val symbol = frame?.let {
            "${it.className.removePrefix("pt.liga.iptv.")}.${it.methodName}"
                .filter { value -> value.isLetterOrDigit() || value in "_." || value == '$' }
                .take(93) + ":${it.lineNumber.coerceAtLeast(0)}"
        } ?: "external:0"
        return "$category|$type|$symbol"
    }

    // Labels for ApplicationExitInfo reason codes.
    internal fun reasonLabel(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "saída solicitada pela aplicação"
        ApplicationExitInfo.REASON_SIGNALED -> "sinal do sistema"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "memória insuficiente"
        ApplicationExitInfo.REASON_CRASH -> "crash Java"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash nativo"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "falha de inicialização"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "alteração de permissões"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "utilização excessiva de recursos"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "pedido do utilizador"
        ApplicationExitInfo.REASON_USER_STOPPED -> "paragem pelo utilizador"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependência terminou"
        ApplicationExitInfo.REASON_FREEZER -> "freezer Android"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "alteração do estado do pacote"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "actualização do pacote"
        else -> "causa não determinada"
    }

    /**
     * The four categories returned here are exactly the ones load's regex accepts.
     */
    internal fun classify(error: Throwable) = when (error) {
        is OutOfMemoryError -> "OOM"
        is SQLiteException -> "SQLITE"
        is GeneralSecurityException, is ProviderException -> "KEYSTORE"
        else -> "UNCAUGHT"
    }
}
