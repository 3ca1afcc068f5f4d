/*
 * The set of stream format kinds, with UNKNOWN as its own value.
 */
package pt.liga.iptv.domain

enum class StreamKind { HLS, TS, HTML, GZIP, MP4, FLV, UNKNOWN }
