/*
 * Recipient kinds for forward: only OTHER_PERSON spends a hop.
 */
package pt.liga.iptv.backup

enum class SourceShareRecipientKindV1 { OWN_PAIRED_DEVICE, OTHER_PERSON }
