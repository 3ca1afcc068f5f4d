package pt.liga.iptv.providers

import kotlin.jvm.internal.Ref

// Copies the response's status code, content type and content length into the caller's refs.
private suspend fun recordResponse(
    code: Int, type: String, bytes: Long,
    responseCode: Ref.IntRef, responseContentType: Ref.ObjectRef<String?>, responseContentLength: Ref.LongRef,
) {
    // The content-type ref allows null, but this call always stores a non-null type.
    responseCode.element = code
    responseContentType.element = type
    responseContentLength.element = bytes
}
