package pt.liga.iptv.repository

import pt.liga.iptv.persistence.ContentEntity

private class ChannelGuideIds(
    private val row: ContentEntity,
) {
    /**
     * Always exactly one id, providerId. epgId is never included.
     */
    suspend operator fun invoke(): List<String> = listOf(row.providerId)
}
