package pt.liga.iptv.portal

import android.content.Context
import android.content.SharedPreferences
import pt.liga.iptv.backup.LigaNumericDeviceIdV2

/**
 * Stores the server-assigned numeric device ID, bound to the identity origin that assigned it.
 * A different ID from the server is treated as a conflict and never overwrites the stored one.
 */
class NumericDeviceIdStoreV2(
    context: Context,
    private val identityOrigin: String = "https://liga-identity-v2.example",
) {
    private val prefs = context.applicationContext.getSharedPreferences("liga-numeric-device-id-v2", Context.MODE_PRIVATE)
    /** Cached IDs are only returned for the identity origin that assigned them. */
    fun cached(): String? {
        val saved = prefs.getString("identity-origin", null)
        // An entry without a stored origin is only trusted for the legacy staging origin.
        val trusted = saved == identityOrigin ||
            (saved == null && identityOrigin == LEGACY_STAGING_ORIGIN)
        // Untrusted origins read as "no ID", which lets storeServerAssignment write a fresh one.
        if (!trusted) return null
        return prefs.getString("public-id", null)?.let(LigaNumericDeviceIdV2::normalize)
    }
    /** Synchronous: the assignment is written with commit(). */
    fun storeServerAssignment(value: String): String {
        val id = LigaNumericDeviceIdV2.normalize(value)
        synchronized(LOCK) {
            val old = cached()
            if (old != null && old != id) {
                throw IllegalStateException("O serviço devolveu outro ID para este equipamento. Não foi substituído.")
            }
            // Rewrites a legacy entry that had no origin so it becomes bound to this origin.
            if (old == null || prefs.getString("identity-origin", null) != identityOrigin) {
                check(
                    prefs.edit()
                        .putString("public-id", id)
                        .putString("identity-origin", identityOrigin)
                        .commit(),
                ) { "Não foi possível guardar o ID LIGA." }
            }
            return id
        }
    }
    companion object {
        private const val LEGACY_STAGING_ORIGIN =
            "https://liga-identity-v2-test.example"
        /**
         * Shared across instances so concurrent assignments cannot both pass the conflict check.
         */
        private val LOCK = Any()
    }
}
