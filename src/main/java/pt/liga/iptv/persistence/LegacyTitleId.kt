/*
 * Value of provider, category and id, whose equality and hashing compare all three.
 */
package pt.liga.iptv.persistence

data class LegacyTitleId(val providerId: String, val categoryId: String, val id: String)
