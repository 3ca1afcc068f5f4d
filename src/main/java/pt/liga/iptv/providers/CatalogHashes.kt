package pt.liga.iptv.providers

import kotlin.jvm.internal.Ref

// Copies the playlist's hash, length and normalized hash into the caller's refs.
private suspend fun recordHashes(
    hash: String,
    length: Long,
    normalizedHash: String,
    hashRef: Ref.ObjectRef<String>,
    lengthRef: Ref.LongRef,
    normalizedHashRef: Ref.ObjectRef<String>,
) {
    // All three refs are set together, so a caller reading them afterwards sees values from one
    // playlist.
    hashRef.element = hash
    lengthRef.element = length
    normalizedHashRef.element = normalizedHash
}
