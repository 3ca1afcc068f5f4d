/*
 * Picks interaction and column count: a television always gets REMOTE with one column; otherwise
 * 700dp wide gives TOUCH with two, and 840 or more gives three.
 */
package pt.liga.iptv.ui.v2

object LigaLayoutPolicy {
    fun resolve(isTelevision: Boolean, widthDp: Int): LigaLayoutSpec = when {
        isTelevision -> LigaLayoutSpec(LigaInteraction.REMOTE, 1)
        widthDp >= 840 -> LigaLayoutSpec(LigaInteraction.TOUCH, 3)
        widthDp >= 600 -> LigaLayoutSpec(LigaInteraction.TOUCH, 2)
        else -> LigaLayoutSpec(LigaInteraction.TOUCH, 1)
    }
}
