package pt.liga.iptv.domain

/**
 * The contract every protocol implements. The app talks to this, never to Stalker/Xtream/M3U
 * details.
 */
interface Provider {
    /** Verifies credentials against the source. Throws ProviderFailure on failure. */
    suspend fun authenticate(config: SourceConfig): SourceConfig

    /** Verifies connectivity. Defaults to authenticate(). */
    suspend fun verify(config: SourceConfig): SourceConfig = authenticate(config)

    /** Catalogue import for one module. Items are emitted into [sink]. */
    suspend fun catalog(config: SourceConfig, module: Module, sink: CatalogSink): ImportReport

    /** Turns a stored item into a playable url + headers. */
    @Throws(ProviderFailure::class)
    suspend fun resolve(config: SourceConfig, item: CatalogItem): PlaybackRequest

    /** Short synopsis for a movie item. Returns "" when unsupported or unknown. */
    suspend fun movieSynopsis(config: SourceConfig, item: CatalogItem): String = ""

    /** Imports the EPG by emitting programmes into [sink]. */
    suspend fun epg(config: SourceConfig, sink: ProgrammeSink): ImportReport

    /** Loads one series's episodes into [sink]; returns the count. */
    suspend fun episodes(config: SourceConfig, series: CatalogItem, sink: CatalogSink): ImportReport

    /** Replay is unsupported unless a provider overrides this. */
    suspend fun replaySupport(config: SourceConfig): ReplaySupport = ReplaySupport.UNSUPPORTED

    /** Providers throw UNSUPPORTED by default. */
    @Throws(ProviderFailure::class)
    suspend fun resolveReplay(
        config: SourceConfig,
        item: CatalogItem,
        programme: Programme,
    ): PlaybackRequest = throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "replay")
}
