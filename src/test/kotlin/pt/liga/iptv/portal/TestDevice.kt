package pt.liga.iptv.portal

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import pt.liga.iptv.persistence.CacheSecretBox
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SecretBox
import pt.liga.iptv.repository.CatalogRepository
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn

/**
 * One device of a test: its own preferences, files, database and Keystore keys, built as the dialogs build
 * them (PortalDeviceIdStore's id for the key store, NumericDeviceIdStoreV2 for the numeric id).
 */
class TestDevice(base: Context, val name: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(file: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name-$file", mode)
    override fun getFilesDir(): File = File(super.getFilesDir(), name).apply { mkdirs() }
    override fun getNoBackupFilesDir(): File = File(super.getNoBackupFilesDir(), name).apply { mkdirs() }
    override fun getDatabasePath(file: String): File = super.getDatabasePath("$name-$file")

    val keys by lazy { PortalDeviceKeyStore(PortalDeviceIdStore(this).getOrCreate()) }
    val idStore by lazy { NumericDeviceIdStoreV2(this) }
    val id: String get() = checkNotNull(idStore.cached())

    // The database and repository as LigaApplication builds them.
    val database by lazy { Room.databaseBuilder(this, LigaDatabase::class.java, "liga-clean-v7.db").build() }
    val repository by lazy {
        CatalogRepository(database, CacheSecretBox(SecretBox(), File(noBackupFilesDir, "cache-key-v2")), emptyMap(), MutableStateFlow(""))
    }

    /** Runs [block] with this device's Keystore. */
    suspend fun <T> use(block: suspend TestDevice.() -> T): T =
        withContext(AndroidKeyStoreStandIn.device.asContextElement(name)) { block() }

    /** Registers with the identity server and keeps the assigned id, as the pairing dialog does. */
    suspend fun register(api: NumericIdentityApiV2): String = use {
        idStore.storeServerAssignment(api.register(keys).deviceId)
    }
}

/** Pairs [sender] with [receiver] through the PIN the receiver opens, as the pairing dialog does. */
suspend fun pair(api: NumericIdentityApiV2, sender: TestDevice, receiver: TestDevice) {
    val code = receiver.use { api.open(keys, id) }
    val session = sender.use { api.claim(keys, id, receiver.id, code.pin) }
    check(receiver.use { api.decide(keys, id, session, true) })
}
