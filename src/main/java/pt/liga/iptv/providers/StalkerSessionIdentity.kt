/*
 * Builds a session key from endpoint, MAC, headers and MAG profile.
 */
package pt.liga.iptv.providers

import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.domain.stableKey
import java.util.Locale

object StalkerSessionIdentity {
    /**
     * Entries are sorted first, so map order never changes the key; header names are lowercased,
     * profile keys are not.
     */
    fun key(config: SourceConfig): String =
        stableKey(
            config.endpoint,
            config.mac,
            stableKey(*config.headers.entries.sortedBy { it.key.lowercase(Locale.ROOT) }.flatMap { listOf(it.key.lowercase(Locale.ROOT), it.value) }.toTypedArray()),
            stableKey(*(config.magProfile ?: emptyMap()).entries.sortedBy { it.key }.flatMap { listOf(it.key, it.value) }.toTypedArray()),
        )
}
