package pt.liga.iptv.repository

import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.domain.SourceConfig

/**
 * Any provider accepting a base SourceConfig is called directly, with no cast.
 */
private suspend fun providerCatalogImport(
    provider: Provider<SourceConfig>,
    config: SourceConfig,
    module: Module,
    sink: CatalogSink,
): ImportReport = provider.catalog(config, module, sink)
