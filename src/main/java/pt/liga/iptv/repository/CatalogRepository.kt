package pt.liga.iptv.repository

/**
 * True only when trees are pending, the native series stage is not, and native input is verified.
 */
internal fun shouldDeferStalkerSeriesCatalog(
    treesPending: Boolean,
    nativeSeriesStagePending: Boolean,
    nativeInputVerified: Boolean
): Boolean =
    treesPending && !nativeSeriesStagePending && nativeInputVerified
