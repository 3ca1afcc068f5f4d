package pt.liga.iptv.portal

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext
import pt.liga.iptv.stubs.StandInAndroidKeyStore

/**
 * One device of a test: its own preferences, files and Keystore keys, built as the dialogs build
 * them (PortalDeviceIdStore's id for the key store, NumericDeviceIdStoreV2 for the numeric id).
 */
class TestDevice(base: Context, val name: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(file: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name-$file", mode)
    override fun getFilesDir(): File = File(super.getFilesDir(), name).apply { mkdirs() }

    val keys by lazy { PortalDeviceKeyStore(PortalDeviceIdStore(this).getOrCreate()) }
    val idStore by lazy { NumericDeviceIdStoreV2(this) }
    val id: String get() = checkNotNull(idStore.cached())

    /** Runs [block] with this device's Keystore. */
    suspend fun <T> use(block: suspend TestDevice.() -> T): T =
        withContext(StandInAndroidKeyStore.device.asContextElement(name)) { block() }

    /** Registers with the identity server and keeps the assigned id, as the pairing dialog does. */
    suspend fun register(api: NumericIdentityApiV2): String = use {
        idStore.storeServerAssignment(api.register(keys).deviceId)
    }
}
