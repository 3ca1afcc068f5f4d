/*
 * Value of provider and id, whose equality and hashing compare both fields.
 */
package pt.liga.iptv.persistence

data class LegacyLiveId(val providerId: String, val id: String)
