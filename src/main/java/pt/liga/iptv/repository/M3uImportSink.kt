/*
 * Extends FlushingCatalogSink with an optional map of category proofs keyed by string.
 */
package pt.liga.iptv.repository

internal interface M3uImportSink : FlushingCatalogSink {
    fun proof(): Map<String, M3uCategoryProof>?
}
