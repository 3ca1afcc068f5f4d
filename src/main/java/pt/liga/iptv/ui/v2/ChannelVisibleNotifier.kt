/*
 * Binds one channel to an optional visibility callback, which runs when the object is invoked.
 */
package pt.liga.iptv.ui.v2

import pt.liga.iptv.persistence.ContentEntity

internal class ChannelVisibleNotifier(private val onChannelVisible: ((ContentEntity) -> Unit)?, private val channel: ContentEntity) {
    suspend operator fun invoke() {
        // A null callback makes invoking do nothing.
        onChannelVisible?.invoke(channel)
    }
}
