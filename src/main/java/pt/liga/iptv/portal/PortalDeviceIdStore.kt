/*
 * Keeps one public device id per install in private shared preferences and creates it on first
 * request. A lock shared by all instances stops concurrent callers from generating two ids.
 */
package pt.liga.iptv.portal

import android.content.Context
import android.content.SharedPreferences
import pt.liga.iptv.backup.LigaPublicDeviceIdV1

class PortalDeviceIdStore(private val context: Context) {

    private val prefs by lazy {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun getOrCreate(): String {
        synchronized(LOCK) {
            val existing = prefs.getString(ID_KEY, null)
            // Stored ids are normalized on every read; a newly generated id is returned as
            // produced.
            if (existing != null) return LigaPublicDeviceIdV1.normalize(existing)
            val generated = LigaPublicDeviceIdV1.generate()
            check(prefs.edit().putString(ID_KEY, generated).commit()) {
                "Não foi possível guardar o identificador LIGA."
            }
            return generated
        }
    }

    companion object {
        private const val PREFS = "liga-portal-device-id-v1"
        private const val ID_KEY = "public-device-id"
        private val LOCK = Any()
    }
}
