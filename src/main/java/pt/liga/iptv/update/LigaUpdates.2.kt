package pt.liga.iptv.update

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.google.gson.JsonParser
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

private val SHA256_RE = Regex("[a-f0-9]{64}")
private val VERSION_NAME_RE = Regex("[a-zA-Z0-9._-]{1,72}")

/**
 * Masking keeps signed bytes positive, so -1 becomes "ff".
 */
internal fun ByteArray.toHexStringCompat(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
private const val LIGA_CERT_SHA256 = "01c0593ff3c9d7b1f3cb57cb694c3c7b639ba0f215bad26f7d17ec6dd83b2df4"
private const val MAX_MANIFEST_BYTES = 12_000
private const val MAX_APK_BYTES = 250_000_000L
private const val APK_MIME = "application/vnd.android.package-archive"

/**
 * A missing field or a wrong JSON type throws, and the catch turns it into null.
 */
fun parseLigaUpdateManifest(raw: String): LigaUpdateManifest? = try {
    val j = JsonParser.parseString(raw).asJsonObject
    if (
        j.get("channel").asString != "stable" ||
        j.get("packageName").asString != "pt.liga.iptv" ||
        j.get("certificateSha256").asString != LIGA_CERT_SHA256
    ) return null
    val version = j.get("versionCode").asLong
    val name = j.get("versionName").asString
    val sha = j.get("sha256").asString
    val bytes = j.get("bytes").asLong
    val minSdk = j.get("minSdk").asInt
    val notes = j.get("notes").asString
    if (
        version !in 1..2_100_000_000L ||
        !VERSION_NAME_RE.matches(name) ||
        !SHA256_RE.matches(sha) ||
        bytes !in 1_000_000L..MAX_APK_BYTES ||
        minSdk !in 26..35 ||
        notes.length > 2_000
    ) null else LigaUpdateManifest(version, name, sha, bytes, minSdk, notes)
} catch (e: Throwable) { null }

fun ligaUpdateApkPath(versionCode: Long): String {
    require(versionCode in 1..2_100_000_000L)
    return "/v1/apk/$versionCode"
}
fun ligaUpdateCacheName(versionCode: Long, temporary: Boolean): String {
    require(versionCode in 1..2_100_000_000L)
    return "release-$versionCode${if (temporary) ".download.apk" else ".apk"}"
}
fun ligaUpdateEligible(manifest: LigaUpdateManifest, installedCode: Long, sdk: Int): Boolean =
    manifest.versionCode > installedCode && manifest.minSdk <= sdk

fun ligaOtaProgressMessage(received: Long, total: Long): String {
    // A total of zero or less shows KiB only. Example: 5_242_880 of 10_485_760 bytes gives "50% ·
    // 5120 de 10240 KiB".
    if (total <= 0L) return "A transferir: ${received.coerceAtLeast(0L) / 1024L} KiB"
    val safe = received.coerceIn(0L, total)
    val percent = safe * 100L / total
    return "A transferir: $percent% · ${safe / 1024L} de ${total / 1024L} KiB"
}

/**
 * A header length of -1 means unknown and is accepted. Any other length must equal the positive
 * expected size.
 */
fun ligaOtaAcceptLength(headerLength: Long, expected: Long): Boolean =
    expected > 0L && (headerLength == -1L || headerLength == expected)

fun ligaOtaIsVerifying(step: String): Boolean =
    step in setOf("cache", "integridade", "assinatura", "ficheiro")

/**
 * A retry is allowed only before any bytes completed or were reported, and never after a
 * verification, storage or post-download failure.
 */
fun ligaOtaShouldRetry(error: Exception, bytesCompletedOrReported: Boolean): Boolean =
    !bytesCompletedOrReported && error !is LigaOtaVerificationException &&
        error !is LigaOtaStorageException && error !is LigaOtaPostDownloadException

internal fun ligaOtaArchiveFlags(sdk: Int): Int =
    if (sdk >= 30) PackageManager.GET_SIGNING_CERTIFICATES
    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

internal fun ligaOtaArchiveFlagCandidates(sdk: Int): List<Int> =
    if (sdk in 28..29) {
        // On SDK 28–29 the deprecated GET_SIGNATURES flag is tried first and
        // GET_SIGNING_CERTIFICATES second. Other SDKs get a single flag.
        listOf(@Suppress("DEPRECATION") PackageManager.GET_SIGNATURES, PackageManager.GET_SIGNING_CERTIFICATES)
    } else listOf(ligaOtaArchiveFlags(sdk))

/**
 * signingInfo is read only on a device at API 28 or higher, and only when sdk is 30 or more or the
 * flags ask for signing certificates. A missing signer array gives an empty list.
 */
internal fun ligaOtaArchiveSigners(
    info: PackageInfo,
    sdk: Int,
    flags: Int = ligaOtaArchiveFlags(sdk),
): List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
    (sdk >= 30 || flags == PackageManager.GET_SIGNING_CERTIFICATES)
) info.signingInfo?.apkContentsSigners?.toList().orEmpty()
else @Suppress("DEPRECATION") info.signatures?.toList().orEmpty()

suspend fun <T> ligaOtaBoundedStorageOperation(
    scope: CoroutineScope,
    timeoutMs: Long,
    operation: () -> T,
): T {
    require(timeoutMs > 0L)
    val task = scope.async { operation() }
    // withTimeout throws once timeoutMs passes. The finally block cancels the async task on
    // success, timeout or failure. Cancellation is cooperative, so a blocking operation runs on
    // until it returns.
    return try { withTimeout(timeoutMs) { task.await() } } finally { task.cancel() }
}

fun ligaOtaFailureMessage(error: Exception): String = when (error) {
    is LigaOtaVerificationException -> when (error.checkpoint) {
        "certificado" -> "O Android não confirmou a assinatura original da LIGA."
        "pacote" -> "A APK não pertence à aplicação LIGA principal."
        "versao" -> "A versão da APK não corresponde à actualização anunciada."
        "sha256" -> "A integridade da APK não corresponde à actualização aprovada."
        "arquivo" -> "O Android não conseguiu validar o ficheiro APK."
        else -> "A APK não passou a verificação de segurança."
    }
    is LigaOtaStorageException -> "O armazenamento da APK não respondeu. Pode repetir ou descarregar no navegador."
    is LigaOtaPostDownloadException -> when (error.checkpoint) {
        "fecho-transferencia" -> "A APK chegou a 100%, mas houve uma falha ao concluir o ficheiro recebido."
        "ficheiro" -> "Não foi possível finalizar o ficheiro da actualização."
        "integridade" -> "Falhou a verificação local da integridade da APK."
        "assinatura" -> "O Android falhou ao analisar a APK descarregada."
        else -> "A APK foi transferida, mas ocorreu um erro na verificação local."
    }
    is LigaOtaResponseException -> "O servidor recusou o download (HTTP ${error.statusCode})."
    is SocketTimeoutException -> "Tempo limite excedido ao contactar ou receber a APK."
    is UnknownHostException -> "Não foi possível resolver o servidor de actualizações."
    is IOException -> "Erro de rede ao descarregar a APK."
    else -> "A transferência ou a verificação da APK falhou (${error::class.java.simpleName})."
}
