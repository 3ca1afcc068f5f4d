/*
 * Builds the app's shared objects once per process and reacts to process lifecycle events. Most
 * dependencies are lazy properties, so each is created on first access and then reused; reading
 * repository pulls in database and preferences too. Creating the repository also starts a
 * background recovery of interrupted syncs on the application-wide IO scope. onCreate wires up
 * diagnostics and periodic EPG sync, while the memory callbacks forward trim and low-memory events
 * to MemoryPressure.
 */
package pt.liga.iptv

import android.app.Application
import android.content.ComponentCallbacks2
import androidx.media3.common.util.Log
import androidx.room.Room
import androidx.work.Configuration
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.persistence.CacheSecretBox
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.Preferences
import pt.liga.iptv.persistence.SecretBox
import pt.liga.iptv.providers.HttpTransport
import pt.liga.iptv.providers.M3uProvider
import pt.liga.iptv.providers.MemoryPressure
import pt.liga.iptv.providers.PlaylistSpool
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.XtreamProvider
import pt.liga.iptv.repository.ArtworkStore
import pt.liga.iptv.repository.CatalogRepository
import pt.liga.iptv.repository.EpgSyncWorker
import pt.liga.iptv.repository.ProcessDiagnostics
import pt.liga.iptv.update.LigaUpdates

/** Manual DI graph, kept explicit and lazy. */
class LigaApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand with this configuration (EpgSyncWorker.schedule in onCreate).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
    // Survives configuration changes, unlike any Activity scope.
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val updates by lazy { LigaUpdates(this) }
    val preferences by lazy { Preferences(this) }
    val database by lazy {
        Room.databaseBuilder(this, LigaDatabase::class.java, "liga-clean-v7.db").build()
    }
    val artwork by lazy { ArtworkStore(File(cacheDir, "artwork-v1")) }

    /**
     * Only the first read builds this graph; one HttpTransport is shared by all three protocol
     * providers, and their import directories live under noBackupFilesDir.
     */
    val repository by lazy {
        val http = HttpTransport()
        // Eager sharing starts collecting at once and keeps running in applicationScope; until
        // preferences emit, the repository sees the initial empty string.
        val defaultEpg = preferences.defaultEpgUrl
            .stateIn(applicationScope, SharingStarted.Eagerly, "")
        CatalogRepository(
            database = database,
            secrets = CacheSecretBox(SecretBox(), File(noBackupFilesDir, "cache-key-v2")),
            providers = mapOf(
                Protocol.STALKER to StalkerProvider(
                    http,
                    importDirectory = File(noBackupFilesDir, "stalker-import"),
                ),
                Protocol.XTREAM to XtreamProvider(http),
                Protocol.M3U to M3uProvider(
                    http,
                    PlaylistSpool(File(noBackupFilesDir, "m3u-import")),
                ),
            ),
            defaultEpgUrl = defaultEpg,
        ).also { repo ->
            applicationScope.launch {
                // Launched after the repository is built, so the first caller gets it without
                // waiting for recovery to finish.
                try {
                    repo.recoverInterruptedSyncs()
                } catch (cancelled: CancellationException) {
                    // Rethrown so scope cancellation still ends this coroutine instead of being
                    // swallowed by the generic Exception catch below.
                    throw cancelled
                } catch (_: Exception) {
                    // Recovery is best effort; a failure here must not break app start.
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Installed before background work is scheduled.
        ProcessDiagnostics.install(this)
        EpgSyncWorker.schedule(this)
        // Loading runs on the IO scope so onCreate returns without waiting for it.
        applicationScope.launch { ProcessDiagnostics.load(this@LigaApplication) }
        // Switches off Media3's internal logging for the whole process.
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
    }

    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only these five levels signal pressure; for example TRIM_MEMORY_RUNNING_LOW signals,
        // while TRIM_MEMORY_UI_HIDDEN and TRIM_MEMORY_BACKGROUND are ignored.
        if (level in listOf(
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
                ComponentCallbacks2.TRIM_MEMORY_MODERATE,
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE,
            )
        ) MemoryPressure.signal()
    }

    @Suppress("DEPRECATION")
    override fun onLowMemory() {
        super.onLowMemory()
        // Low-memory callbacks always signal, with no level check.
        MemoryPressure.signal()
    }

}
