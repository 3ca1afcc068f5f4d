/*
 * Callback that takes each programme a provider's EPG import emits.
 */
package pt.liga.iptv.domain

fun interface ProgrammeSink {
    suspend fun programme(programme: Programme)
}
