package pt.liga.iptv.repository

import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.providers.XtreamProvider

/**
 * Throws ClassCastException unless the provider is an XtreamProvider; the type parameter
 * constrains only the config.
 */
private suspend fun xtreamCatalogImport(
    provider: Provider<SourceConfig.Xtream>,
    config: SourceConfig.Xtream,
    module: Module,
    sink: CatalogSink,
): ImportReport = (provider as XtreamProvider).catalog(config, module, sink)
