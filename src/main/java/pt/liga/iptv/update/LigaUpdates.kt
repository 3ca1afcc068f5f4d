/*
 * Checks a remote update service for a newer signed APK, downloads it through up to three
 * transports, verifies size, SHA-256, package, version and signing certificate, and hands the
 * verified file to the Android installer. LigaUpdates keeps one StateFlow that check, download and
 * step write. A mutex serializes check and download, and a token ties progress updates to the
 * current download attempt. check (or checkNow) must store a manifest and reach "available" before
 * startDownload or download do anything, and install works only after a download has set
 * verifiedApk. Top-level functions parse the manifest, build names, pick package-manager flags,
 * bound storage work and map errors to messages.
 */
package pt.liga.iptv.update

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.liga.iptv.BuildConfig

/**
 * Uses context for the cache and files directories, the package manager, the Android download
 * transport and the installer intent.
 */
class LigaUpdates(private val context: Context) {
    /**
     * Serializes check and download. A check that arrives during a download waits for the lock and
     * then returns at once because the phase is "downloading" or "ready".
     */
    private val mutex = Mutex()
    private val stateMutable = MutableStateFlow(LigaUpdateState())
    /** Estado único observado pela interface durante verificação e transferência. */
    val state: StateFlow<LigaUpdateState> = stateMutable.asStateFlow()
    /**
     * The attempt whose progress step may publish, or 0 when none is running. nextToken only
     * grows, so every download gets a new nonzero token, starting at 1.
     */
    private val currentToken = AtomicLong(0)
    private val nextToken = AtomicLong(0)
    /** Dispatcher OTA dedicado às tarefas bloqueantes, fora de Main/Default. */
    private val otaScope = CoroutineScope(SupervisorJob() + ligaOtaDispatcher)
    /** Lançamento curto; a rede continua no executor OTA e não bloqueia Main. */
    private val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * launchedDownload is the job from startDownload. activeDownload is whatever coroutine is
     * running download(), which also covers direct calls. Both are volatile because cancelDownload
     * reads them without taking the lock.
     */
    @Volatile
    private var launchedDownload: Job? = null
    @Volatile
    private var activeDownload: Job? = null
    /**
     * Written only inside the mutex. offered is the last manifest fetched by check and stays
     * unchanged when a fetch throws. install reads verifiedApk without the lock.
     */
    private var offered: LigaUpdateManifest? = null
    private var verifiedApk: File? = null

    /**
     * The synchronized block makes the active-job test and the launch one atomic step, so two
     * quick taps start only one job. download re-checks the phase under the mutex.
     */
    fun startDownload() {
        synchronized(this) {
            val active = launchedDownload
            if (active?.isActive == true) return
            if (stateMutable.value.phase !in setOf("available", "error")) return
            launchedDownload = downloadScope.launch { download() }
        }
    }

    /**
     * The manual check in Settings. userRequested marks a check the user asked for: it is not silent,
     * so it shows "checking" and any error, unlike the silent check at start.
     */
    suspend fun checkNow(userRequested: Boolean): Unit = check(silent = !userRequested)

    /** Cancelling from the update screen stops the running download. */
    fun dismiss() = cancelDownload()

    /**
     * Monotonic milliseconds taken from nanoTime, so durations do not jump when the wall clock
     * changes.
     */
    private fun uptimeMs(): Long = System.nanoTime() / 1_000_000L

    private fun step(
        token: Long,
        code: String,
        message: String,
        bytes: Long? = null,
        attempt: Int? = null,
    ) {
        // Cheap early exit. The same test runs again inside update, because update may rerun its
        // lambda and the token can change in between. Updates are also dropped unless the phase is
        // "downloading", so late progress cannot overwrite "ready" or "error".
        if (currentToken.get() != token) return
        stateMutable.update { current ->
            if (currentToken.get() != token || current.phase != "downloading") {
                current
            } else {
                // A null bytes keeps the previous count. stepStartedMs resets only when the step
                // code changes, so repeated "recepção-1" reports keep one timer. Example:
                // 5_000_000 received of 20_000_000 gives percent 25, and a total of 0 gives 0.
                val received = bytes ?: current.receivedBytes
                current.copy(
                    message = message,
                    receivedBytes = received,
                    step = code,
                    stepStartedMs = if (code == current.step) current.stepStartedMs else uptimeMs(),
                    attempt = attempt ?: current.attempt,
                    percent = if (current.totalBytes > 0) {
                        ((received * 100) / current.totalBytes).toInt().coerceIn(0, 100)
                    } else {
                        0
                    },
                )
            }
        }
    }

    /**
     * Both durations are whole seconds and are 0 when their start time is unset, as in every state
     * that check creates. Example: started 12_500 ms ago prints "duração=12s".
     */
    fun diagnosticSummary(): String {
        val current = stateMutable.value
        val total = if (current.startedMs > 0) {
            (uptimeMs() - current.startedMs).coerceAtLeast(0) / 1000
        } else 0L
        val step = if (current.stepStartedMs > 0) {
            (uptimeMs() - current.stepStartedMs).coerceAtLeast(0) / 1000
        } else 0L
        return "OTA: fase=${current.phase} | etapa=${current.step.ifBlank { "nenhuma" }} | " +
            "tentativa=${current.attempt} | duração=${total}s | etapa_duração=${step}s | " +
            "bytes=${current.receivedBytes}/${current.totalBytes} | versão=${current.versionCode}"
    }

    /**
     * Cancels both jobs with one reason. download catches the CancellationException, resets the
     * state to "available" and rethrows it.
     */
    fun cancelDownload() {
        val reason = CancellationException("Transferência cancelada pelo utilizador.")
        launchedDownload?.cancel(reason)
        activeDownload?.cancel(reason)
    }

    /**
     * Returns without fetching while a download runs or an APK is ready, so a background check
     * cannot discard progress or the verified file.
     */
    suspend fun check(silent: Boolean = false): Unit = mutex.withLock {
        if (stateMutable.value.phase == "downloading" || stateMutable.value.phase == "ready") {
            return@withLock
        }
        // A silent check keeps the current state visible, and its failures below leave that state
        // unchanged.
        if (!silent) stateMutable.value = LigaUpdateState(phase = "checking")
        try {
            // offered is replaced even by null, so a 204 reply clears the previously offered
            // manifest.
            val manifest = withContext(Dispatchers.IO) { fetchManifest() }
            offered = manifest
            stateMutable.value = when {
                manifest == null -> LigaUpdateState(
                    phase = "current",
                    message = "Ainda não existem actualizações publicadas.",
                )
                // Example: installed 41, manifest 42 with minSdk 26 on SDK 34 gives "available".
                // An equal versionCode gives "current".
                ligaUpdateEligible(manifest, BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT) ->
                    LigaUpdateState(
                        phase = "available",
                        versionCode = manifest.versionCode,
                        versionName = manifest.versionName,
                        notes = manifest.notes,
                        message = "Nova versão disponível.",
                    )
                else -> LigaUpdateState(phase = "current", message = "A LIGA está actualizada.")
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the caller is not shown as a failed check.
            throw error
        } catch (_: Exception) {
            if (!silent) {
                stateMutable.value = LigaUpdateState(
                    phase = "error",
                    message = "Não foi possível verificar as actualizações. Tente novamente.",
                )
            }
        }
    }

    /**
     * Requires an offered, still-eligible manifest and phase "available" or "error". The phase
     * test repeats startDownload's check, which ran outside the mutex.
     */
    suspend fun download(): Unit = mutex.withLock {
        val manifest = offered ?: return@withLock
        if (!ligaUpdateEligible(manifest, BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT)) return@withLock
        if (stateMutable.value.phase !in setOf("available", "error")) return@withLock
        // The token is set as current before the state changes, so step calls from this attempt
        // pass the token filter from the start.
        val token = nextToken.incrementAndGet()
        currentToken.set(token)
        verifiedApk = null
        val startedAt = uptimeMs()
        stateMutable.value = LigaUpdateState(
            phase = "downloading",
            versionCode = manifest.versionCode,
            versionName = manifest.versionName,
            notes = manifest.notes,
            message = "A iniciar o actualizador independente…",
            totalBytes = manifest.bytes,
            step = "executor",
            stepStartedMs = startedAt,
            startedMs = startedAt,
        )
        // The caller's Job, which lets cancelDownload reach a download started without
        // startDownload.
        activeDownload = currentCoroutineContext()[Job]
        // Rede, hash, parse e disco correm no dispatcher OTA.
        val deferred = otaScope.async {
            ensureActive()
            downloadVerified(manifest, token)
        }
        try {
            // This 170-second cap covers storage, every transport and verification together. On
            // expiry only the await is cancelled; the finally block cancels the async work itself.
            // Suspending block that waits for the download task and yields its file.
            verifiedApk = withTimeout(170_000L) { deferred.await() }
            // copy keeps the version, notes and timing fields of the downloading state.
            stateMutable.value = stateMutable.value.copy(
                phase = "ready",
                percent = 100,
                message = "APK verificada. Pronta para instalar.",
                receivedBytes = manifest.bytes,
                step = "concluído",
            )
        } catch (_: TimeoutCancellationException) {
            // Caught before CancellationException because it is a subclass. It is not rethrown, so
            // a timeout ends as "error" and can be retried.
            verifiedApk = null
            stateMutable.value = stateMutable.value.copy(
                phase = "error",
                message = "Tempo limite excedido na transferência. Pode repetir ou usar o navegador.",
                step = "timeout",
            )
        } catch (error: CancellationException) {
            // User cancellation builds a fresh "available" state, clearing progress and step.
            // Rethrowing lets the coroutine finish as cancelled.
            verifiedApk = null
            stateMutable.value = LigaUpdateState(
                phase = "available",
                versionCode = manifest.versionCode,
                versionName = manifest.versionName,
                notes = manifest.notes,
                message = "Transferência cancelada. Pode tentar novamente.",
            )
            throw error
        } catch (error: Exception) {
            verifiedApk = null
            val current = stateMutable.value
            stateMutable.value = current.copy(
                phase = "error",
                message = ligaOtaFailureMessage(error),
                step = when (error) {
                    is LigaOtaVerificationException -> "erro-verificacao-${error.checkpoint}"
                    is LigaOtaPostDownloadException -> "erro-local-${error.checkpoint}"
                    else -> "erro-${error.javaClass.simpleName}"
                },
            )
        } finally {
            // Clears the token only if it still belongs to this attempt, which mutes any step
            // calls from work that is still running. Cancelling the deferred stops the otaScope
            // task after a timeout or error.
            currentToken.compareAndSet(token, 0L)
            deferred.cancel()
            activeDownload = null
        }
    }

    /**
     * 204 means nothing is published and returns null. 200 returns the parsed manifest. Any other
     * status, including an unfollowed redirect, an oversized body or a manifest that fails
     * validation, throws. The connection is always disconnected.
     */
    private fun fetchManifest(): LigaUpdateManifest? {
        val connection = endpoint("/v1/latest")
        return try {
            when (connection.responseCode) {
                HttpURLConnection.HTTP_NO_CONTENT -> null
                HttpURLConnection.HTTP_OK -> {
                    // contentLengthLong is -1 when the header is absent, which passes here, so the
                    // read loop enforces the same limit.
                    if (connection.contentLengthLong > MAX_MANIFEST_BYTES) error("Manifest too large")
                    val payload = connection.inputStream.use { input ->
                        ByteArrayOutputStream().also { output ->
                            val buffer = ByteArray(2048)
                            while (true) {
                                val count = input.read(buffer)
                                if (count < 0) break
                                // Checked before writing. Example: 11_000 bytes held plus 2_048
                                // just read exceeds 12_000 and aborts.
                                if (output.size() + count > MAX_MANIFEST_BYTES) error("Manifest too large")
                                output.write(buffer, 0, count)
                            }
                        }.toByteArray()
                    }
                    parseLigaUpdateManifest(payload.toString(Charsets.UTF_8)) ?: error("Invalid signed-update manifest")
                }
                else -> error("Update service unavailable")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Redirects are not followed, so a 3xx reply reaches fetchManifest's error branch. The
     * timeouts are 12 s to connect and 30 s between reads, and Accept depends on the path.
     */
    private fun endpoint(path: String): HttpURLConnection =
        (URL("https://liga-updates.example$path").openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 12_000
            readTimeout = 30_000
            setRequestProperty("Accept", if (path == "/v1/latest") "application/json" else "application/vnd.android.package-archive")
            useCaches = false
        }

    /**
     * Returns the verified target file or throws. Storage is prepared in cacheDir with an 8 s
     * bound. A timeout or other failure there switches to filesDir, while any other cancellation
     * propagates.
     */
    private suspend fun downloadVerified(manifest: LigaUpdateManifest, token: Long): File {
        step(token, "armazenamento", "A preparar o armazenamento da APK…")
        val directory = try {
            ligaOtaBoundedStorageOperation(otaScope, 8000L) { prepareStorageDir(manifest, context.cacheDir) }
        } catch (error: CancellationException) {
            if (error is TimeoutCancellationException) privateStorageFallback(manifest, token) else throw error
        } catch (_: Exception) {
            privateStorageFallback(manifest, token)
        }
        // The temporary name includes the token, so each attempt writes its own file. The target
        // name comes from ligaUpdateCacheName, for example "release-42.apk".
        val temp = File(directory, "release-${manifest.versionCode}-attempt-$token.download.apk")
        val target = File(directory, ligaUpdateCacheName(manifest.versionCode, false))
        if (target.isFile) {
            step(token, "cache", "A validar uma APK já descarregada…")
            // A cached APK is reused only if its size, SHA-256 and archive check all match the
            // manifest. Any failure other than cancellation deletes it and a fresh download follows.
            if (runCatching {
                    if (target.length() != manifest.bytes) error("Cached APK size mismatch")
                    val digest = MessageDigest.getInstance("SHA-256")
                    target.inputStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // runCatching would also swallow cancellation, so onFailure rethrows
                            // it and only real check failures lead to deletion.
                            coroutineContext.ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            digest.update(buffer, 0, count)
                        }
                    }
                    if (digest.digest().toHexStringCompat() != manifest.sha256) error("Cached APK checksum mismatch")
                    verifyArchive(target, manifest)
                    true
                }.onFailure { if (it is CancellationException) throw it }.isSuccess
            ) return target
            target.delete()
        }
        temp.delete()
        // Only the indices of this list matter. Transports run in order 0, 1, 2, and the first
        // success returns.
        val url = "https://liga-updates.example${ligaUpdateApkPath(manifest.versionCode)}"
        val transports = listOf("OkHttp", "Android", "HTTP alternativo")
        var lastError: Exception? = null
        transports.indices.forEach { transport ->
            coroutineContext.ensureActive()
            // Removes any partial file left by the previous transport before the next one writes.
            temp.delete()
            step(
                token = token,
                code = "transporte-${transport + 1}",
                message = when (transport) {
                    0 -> "A abrir a ligação HTTPS dedicada…"
                    1 -> "A tentar a transferência pelo gestor Android…"
                    else -> "A tentar a última ligação HTTP…"
                },
                bytes = 0L,
                attempt = transport + 1,
            )
            // These three values decide how a failure is treated. Before all bytes arrive it is
            // retryable. After that it is final, and postTransferCheckpoint names the last stage
            // reached.
            val reportedFullSize = AtomicBoolean(false)
            val completedTransfer = AtomicBoolean(false)
            val postTransferCheckpoint = AtomicReference("recepcao")
            val report: (Long) -> Unit = { bytes ->
                if (bytes >= manifest.bytes) {
                    reportedFullSize.set(true)
                    postTransferCheckpoint.set("fecho-transferencia")
                }
                step(
                    token = token,
                    code = "recepção-${transport + 1}",
                    message = ligaOtaProgressMessage(bytes, manifest.bytes),
                    bytes = bytes,
                    attempt = transport + 1,
                )
            }
            try {
                val result = when (transport) {
                    0 -> LigaOtaNetwork().download(
                        url = url,
                        destination = temp,
                        expectedBytes = manifest.bytes,
                        onProgress = report,
                    )
                    // onStage maps phase codes to messages under step "android-<phase>". attempt
                    // is fixed at 2, matching transport index 1.
                    1 -> downloadLigaOtaViaAndroid(
                        context = context,
                        url = url,
                        destination = temp,
                        expectedSize = manifest.bytes,
                        onProgress = report,
                        onStage = { phase ->
                            val message = when (phase) {
                                "espera" -> "A aguardar a transferência Android…"
                                "enfileirar" -> "A pedir a transferência ao Android…"
                                "validar" -> "A verificar os dados recebidos pelo Android…"
                                "destino" -> "A preparar o destino temporário…"
                                "serviço" -> "A contactar o gestor de downloads Android…"
                                else -> "A descarregar via Android…"
                            }
                            step(token, "android-$phase", message, attempt = 2)
                        },
                    )
                    else -> downloadLigaOtaUrlConnection(
                        url = url,
                        destination = temp,
                        expectedBytes = manifest.bytes,
                        onProgress = report,
                    )
                }
                completedTransfer.set(true)
                postTransferCheckpoint.set("integridade")
                step(token, "integridade", "A conferir tamanho e SHA-256 da APK…")
                // Compares the size and checksum the transport reports against the manifest. A
                // mismatch is a verification failure, which is never retried on another transport.
                if (result.size != manifest.bytes || result.checksum != manifest.sha256) {
                    throw LigaOtaVerificationException("sha256")
                }
                coroutineContext.ensureActive()
                postTransferCheckpoint.set("assinatura")
                step(token, "assinatura", "A verificar a assinatura original da APK…")
                verifyArchive(temp, manifest)
                coroutineContext.ensureActive()
                // A newer attempt has taken the token, so this one stops before touching the
                // target file.
                if (currentToken.get() != token) throw CancellationException("Tentativa substituída.")
                postTransferCheckpoint.set("ficheiro")
                step(token, "ficheiro", "A finalizar a APK validada…")
                // The old target is deleted first, and the rename stays within one directory.
                // Either failure becomes a storage error.
                if (target.exists() && !target.delete()) throw LigaOtaStorageException()
                if (!temp.renameTo(target)) throw LigaOtaStorageException()
                // Removes every other file in the directory, such as older releases and leftover
                // attempt files.
                directory.listFiles()?.forEach { if (it != target) it.delete() }
                return target
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                lastError = error
                temp.delete()
                // receptionFailed is true only if no transfer finished and no report reached full
                // size. ligaOtaShouldRetry then allows the next transport unless the error is one
                // of the three typed exceptions. Typed or reception errors propagate as they are.
                // Any other error after full arrival is wrapped with the checkpoint, for example
                // an IOException after a 100% report becomes
                // LigaOtaPostDownloadException("fecho-transferencia").
                val receptionFailed = !(completedTransfer.get() || reportedFullSize.get())
                if (!ligaOtaShouldRetry(error, !receptionFailed)) {
                    if (receptionFailed ||
                        error is LigaOtaVerificationException ||
                        error is LigaOtaStorageException ||
                        error is LigaOtaPostDownloadException
                    ) {
                        throw error
                    }
                    throw LigaOtaPostDownloadException(postTransferCheckpoint.get(), error)
                }
                // No fallback message after the last transport. The loop ends and the last error
                // is thrown.
                if (transport < transports.lastIndex) {
                    step(token, "alternativa-${transport + 1}", "Ligação ${transport + 1} indisponível. A experimentar outra…")
                }
            }
        }
        throw lastError ?: IllegalStateException("OTA transport failed")
    }

    /**
     * Any failure here, including the 8 s timeout, becomes LigaOtaStorageException, which ends the
     * download without a retry. Other cancellations propagate.
     */
    private suspend fun privateStorageFallback(manifest: LigaUpdateManifest, token: Long): File {
        step(token, "armazenamento-alternativo", "A preparar armazenamento privado alternativo…")
        return try {
            ligaOtaBoundedStorageOperation(otaScope, 8000L) { prepareStorageDir(manifest, context.filesDir) }
        } catch (error: CancellationException) {
            if (error !is TimeoutCancellationException) throw error
            throw LigaOtaStorageException()
        } catch (_: Exception) {
            throw LigaOtaStorageException()
        }
    }

    /**
     * Creates the "ota" subdirectory and requires twice the APK size plus 4_000_000 bytes free.
     * Example: a 30_000_000-byte APK needs 64_000_000 available bytes.
     */
    private fun prepareStorageDir(manifest: LigaUpdateManifest, root: File): File {
        val directory = File(root, "ota")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Não foi possível preparar o armazenamento privado.")
        }
        val requiredSpace = manifest.bytes * 2 + 4_000_000
        val available = StatFs(directory.absolutePath).availableBytes
        if (available < requiredSpace) throw IOException("Espaço insuficiente para transferir e verificar a APK.")
        return directory
    }

    /**
     * Accepts the file at the first flag set whose archive info has the expected package name, a
     * version that matches the manifest, and exactly one signer with the expected certificate
     * digest. Unparsable results and empty signer lists move on to the next flag set. Running out
     * of candidates throws "arquivo" if nothing parsed, otherwise "certificado".
     */
    private fun verifyArchive(file: File, manifest: LigaUpdateManifest) {
        var hasArchive = false
        val trustedDigest = "01c0593ff3c9d7b1f3cb57cb694c3c7b639ba0f215bad26f7d17ec6dd83b2df4"
        // On SDK 28–29 the legacy flag is tried before GET_SIGNING_CERTIFICATES. Other levels get
        // a single candidate.
        for (flags in ligaOtaArchiveFlagCandidates(Build.VERSION.SDK_INT)) {
            val info = try {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            } catch (_: RuntimeException) {
                null
            } ?: continue
            hasArchive = true
            if (info.packageName != "pt.liga.iptv") throw LigaOtaVerificationException("pacote")
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else
                @Suppress("DEPRECATION") info.versionCode.toLong()
            if (code != manifest.versionCode || info.versionName != manifest.versionName) throw LigaOtaVerificationException("versao")
            val signers = try {
                ligaOtaArchiveSigners(info, Build.VERSION.SDK_INT, flags)
            } catch (_: RuntimeException) {
                emptyList()
            }
            if (signers.isEmpty()) continue
            if (signers.size != 1) throw LigaOtaVerificationException("certificado")
            // The SHA-256 of the signer's encoded certificate, as lowercase hex, must equal the
            // expected digest.
            val digest = MessageDigest.getInstance("SHA-256").digest(signers.single().toByteArray())
            if (digest.toHexStringCompat() != trustedDigest) throw LigaOtaVerificationException("certificado")
            return
        }
        throw LigaOtaVerificationException(if (!hasArchive) "arquivo" else "certificado")
    }

    /**
     * Returns null once the installer is launched, or a message for the user. Without install
     * permission it opens this package's unknown-sources settings, and the user must call install
     * again afterwards.
     */
    fun install(context: Context?): String? {
        // Only an Activity can open the installer; any other Context counts as none.
        val activity = context as? Activity ?: return "Instalação indisponível neste dispositivo."
        val apk = verifiedApk?.takeIf { it.isFile } ?: return "Descarregue primeiro a actualização."
        return try {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                        Uri.parse("package:${activity.packageName}")
                    )
                )
                "Autorize a instalação de actualizações da LIGA e volte para continuar."
            } else {
                // The authority is the package name plus ".ota.files". The URI is passed as data
                // and as ClipData with a read grant, and any exception becomes the generic
                // message.
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.ota.files",
                    apk,
                )
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW).setDataAndType(
                        uri,
                        "application/vnd.android.package-archive",
                    ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .apply { clipData = ClipData.newUri(activity.contentResolver, "LIGA", uri) },
                )
                null
            }
        } catch (_: Exception) {
            "Não foi possível abrir o instalador Android."
        }
    }
}

/**
 * matches needs the whole string, so SHA256_RE takes exactly 64 lowercase hex digits and
 * VERSION_NAME_RE takes 1 to 72 letters, digits, dots, underscores or hyphens.
 */
private val SHA256_RE = Regex("[a-f0-9]{64}")
private val VERSION_NAME_RE = Regex("[a-zA-Z0-9._-]{1,72}")

/**
 * Masks each byte to 0..255 and prints two lowercase digits, so byte -1 becomes "ff". A 32-byte
 * digest yields 64 characters, which matches what SHA256_RE accepts.
 */
internal fun ByteArray.toHexStringCompat(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
private const val LIGA_CERT_SHA256 = "01c0593ff3c9d7b1f3cb57cb694c3c7b639ba0f215bad26f7d17ec6dd83b2df4"
private const val MAX_MANIFEST_BYTES = 12_000
private const val MAX_APK_BYTES = 250_000_000L
private const val APK_MIME = "application/vnd.android.package-archive"

/**
 * Any failure, such as bad JSON, a missing field or a wrong type, returns null because every
 * Throwable is caught. Channel, package and certificate must match exactly. Examples: bytes
 * 900_000 or minSdk 36 are rejected, while bytes 5_000_000 with minSdk 26 pass.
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

/**
 * Throws IllegalArgumentException outside 1..2_100_000_000. For example, 42 gives "/v1/apk/42".
 */
fun ligaUpdateApkPath(versionCode: Long): String {
    require(versionCode in 1..2_100_000_000L)
    return "/v1/apk/$versionCode"
}
/**
 * Example: 42 gives "release-42.apk", or "release-42.download.apk" when temporary is true.
 */
fun ligaUpdateCacheName(versionCode: Long, temporary: Boolean): String {
    require(versionCode in 1..2_100_000_000L)
    return "release-$versionCode${if (temporary) ".download.apk" else ".apk"}"
}
/**
 * Strictly greater, so reinstalling the same versionCode is never offered.
 */
fun ligaUpdateEligible(manifest: LigaUpdateManifest, installedCode: Long, sdk: Int): Boolean =
    manifest.versionCode > installedCode && manifest.minSdk <= sdk

/**
 * received is clamped to 0..total, so over-reporting shows 100%. Example: 5_242_880 of 10_485_760
 * gives "A transferir: 50% · 5120 de 10240 KiB". A total of 0 or less shows only KiB.
 */
fun ligaOtaProgressMessage(received: Long, total: Long): String {
    if (total <= 0L) return "A transferir: ${received.coerceAtLeast(0L) / 1024L} KiB"
    val safe = received.coerceIn(0L, total)
    val percent = safe * 100L / total
    return "A transferir: $percent% · ${safe / 1024L} de ${total / 1024L} KiB"
}

/**
 * -1 stands for an absent length header and is accepted. Any other value must equal expected,
 * which must be positive.
 */
fun ligaOtaAcceptLength(headerLength: Long, expected: Long): Boolean =
    expected > 0L && (headerLength == -1L || headerLength == expected)

fun ligaOtaIsVerifying(step: String): Boolean =
    step in setOf("cache", "integridade", "assinatura", "ficheiro")

/**
 * Retries only failures that happened before the full size arrived and that are not verification,
 * storage or post-download errors.
 */
fun ligaOtaShouldRetry(error: Exception, bytesCompletedOrReported: Boolean): Boolean =
    !bytesCompletedOrReported && error !is LigaOtaVerificationException &&
        error !is LigaOtaStorageException && error !is LigaOtaPostDownloadException

/**
 * GET_SIGNING_CERTIFICATES from SDK 30, otherwise the deprecated GET_SIGNATURES.
 */
internal fun ligaOtaArchiveFlags(sdk: Int): Int =
    if (sdk >= 30) PackageManager.GET_SIGNING_CERTIFICATES
    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

internal fun ligaOtaArchiveFlagCandidates(sdk: Int): List<Int> =
    if (sdk in 28..29) {
        listOf(@Suppress("DEPRECATION") PackageManager.GET_SIGNATURES, PackageManager.GET_SIGNING_CERTIFICATES)
    } else listOf(ligaOtaArchiveFlags(sdk))

/**
 * Reads signingInfo only when the device runs P or later and either sdk is 30+ or the new flag was
 * requested. Otherwise it reads the legacy signatures. A null array gives an empty list.
 */
internal fun ligaOtaArchiveSigners(
    info: PackageInfo,
    sdk: Int,
    flags: Int = ligaOtaArchiveFlags(sdk),
): List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
    (sdk >= 30 || flags == PackageManager.GET_SIGNING_CERTIFICATES)
) info.signingInfo?.apkContentsSigners?.toList().orEmpty()
else @Suppress("DEPRECATION") info.signatures?.toList().orEmpty()

/**
 * Runs operation as an async task in scope and waits at most timeoutMs, throwing
 * TimeoutCancellationException on expiry. Cancellation is cooperative, so the finally cancel
 * cannot interrupt a plain blocking call already running.
 */
suspend fun <T> ligaOtaBoundedStorageOperation(
    scope: CoroutineScope,
    timeoutMs: Long,
    operation: () -> T,
): T {
    require(timeoutMs > 0L)
    val task = scope.async { operation() }
    return try { withTimeout(timeoutMs) { task.await() } } finally { task.cancel() }
}

/**
 * Order matters: SocketTimeoutException and UnknownHostException are IOException subclasses, so
 * they are matched before the general IOException branch.
 */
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
