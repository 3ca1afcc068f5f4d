package pt.liga.iptv.update

import java.io.IOException

/**
 * The APK storage could not be prepared, or the verified file could not be put in place.
 */
class LigaOtaStorageException : IOException("OTA storage unavailable")
