/*
 * Checks the receiver's chosen mode: null is rejected, and replacing all lists passes only with
 * deletion confirmed on the device; otherwise the choice is returned unchanged.
 */
package pt.liga.iptv.backup

object SourceTransferReceivePolicyV1 {
    fun approvedMode(
        receiverChoice: SourceTransferApplyModeV1?,
        explicitlyConfirmedDeletion: Boolean,
    ): SourceTransferApplyModeV1 {
        require(receiverChoice != null) { "Escolhe como receber as listas." }
        require(receiverChoice != SourceTransferApplyModeV1.REPLACE_ALL || explicitlyConfirmedDeletion) {
            "Apagar todas as listas exige confirmação no próprio dispositivo."
        }
        return receiverChoice
    }
}
