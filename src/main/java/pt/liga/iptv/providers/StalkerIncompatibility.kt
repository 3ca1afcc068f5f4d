package pt.liga.iptv.providers

/** The Stalker fields found missing from a structure during a given phase. */
data class StalkerIncompatibility(
    val phase: String,
    val structure: StalkerStructure,
    val missing: List<String>,
)
