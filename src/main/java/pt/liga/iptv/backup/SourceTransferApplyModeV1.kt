/*
 * Two apply modes for a source transfer: ADD_OR_UPDATE and REPLACE_ALL.
 */
package pt.liga.iptv.backup

enum class SourceTransferApplyModeV1 { ADD_OR_UPDATE, REPLACE_ALL }
