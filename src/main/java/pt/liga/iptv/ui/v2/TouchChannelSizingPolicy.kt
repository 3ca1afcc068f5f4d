/*
 * Chooses one of three fixed size sets from the window's dp size and a caller-supplied orientation
 * flag. Only the smaller side decides phone versus tablet, so a 400×900 window counts as a phone
 * in both orientations. The landscape flag comes from the caller and is never derived from width
 * and height.
 */
package pt.liga.iptv.ui.v2

import kotlin.math.min

internal object TouchChannelSizingPolicy {
    fun resolve(widthDp: Int, heightDp: Int, landscape: Boolean): TouchChannelSizing {
        // A smallest side below 600 dp is treated as a phone.
        val phone = min(widthDp, heightDp) < 600
        // A landscape phone differs from a portrait phone only in the wider channel cell, 320 dp
        // instead of 260.
        if (phone && landscape) {
            return TouchChannelSizing(
                landscapePhone = true,
                compactTablet = false,
                bottomBarDp = 48,
                headerDp = 48,
                categoryRailDp = 48,
                channelMinWidthDp = 320,
                channelMinHeightDp = 94,
                gutterDp = 10,
                logoWidthDp = 58,
                logoHeightDp = 36,
            )
        }
        if (phone) {
            return TouchChannelSizing(
                landscapePhone = false,
                compactTablet = false,
                bottomBarDp = 48,
                headerDp = 48,
                categoryRailDp = 48,
                channelMinWidthDp = 260,
                channelMinHeightDp = 94,
                gutterDp = 10,
                logoWidthDp = 58,
                logoHeightDp = 36,
            )
        }
        // Any window whose smaller side is 600 dp or more ends here whatever the orientation flag
        // says, so 800×1280 gets these sizes both ways.
        return TouchChannelSizing(
            landscapePhone = false,
            compactTablet = true,
            bottomBarDp = 56,
            headerDp = 48,
            categoryRailDp = 44,
            channelMinWidthDp = 270,
            channelMinHeightDp = 88,
            gutterDp = 12,
            logoWidthDp = 60,
            logoHeightDp = 40,
        )
    }
}
