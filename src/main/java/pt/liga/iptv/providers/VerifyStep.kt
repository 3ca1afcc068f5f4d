package pt.liga.iptv.providers

import okhttp3.Response

internal class VerifyStep {
    /**
     * Accepts any response without checking status or body.
     */
    suspend operator fun invoke(response: Response) = Unit
}
