package pt.liga.iptv.providers

/**
 * Passes only this row's field map to emit.
 */
private suspend fun StalkerRow.emitRowFields(emit: suspend (Map<String, String>) -> Unit) = emit(fields)
