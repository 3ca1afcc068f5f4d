/*
 * Turns an exception into a Portuguese message for the user. The message text of an IOException is
 * matched against known Portal error codes. Each known code has its own wording, though some codes
 * share the same text. Any other error falls back to a generic "service unavailable" message.
 */
package pt.liga.iptv.portal

import java.io.IOException

/**
 * Stateless, so display can be called from anywhere with no setup or call order.
 */
object PortalUiErrorV1 {
    // Only messages carrying the "Portal LIGA: " prefix hold a Portal error code
    fun display(error: Exception): String = when ((error as? IOException)?.message?.takeIf { it.startsWith("Portal LIGA: ") }?.removePrefix("Portal LIGA: ")) {
        "NOT_CONFIGURED" -> "O staging ainda não está configurado."
        "DEVICE_ID_TAKEN" -> "Este ID já está associado a outras chaves. Não pode ser substituído."
        "IDENTITY_CONFLICT" -> "A chave deste aparelho já não corresponde ao registo técnico. Os dados não foram alterados."
        "DEVICE_SEND_RATE_LIMIT" -> "Limite de 10 envios por hora para este aparelho. Tenta mais tarde."
        "DESTINATION_NOT_REGISTERED" -> "O aparelho de destino ainda não está preparado para receber envios."
        "DEVICE_DESTINATION_LIMIT" -> "Máximo de cinco destinos por envio de um dispositivo LIGA."
        "NUMERIC_IDENTITY_NOT_PROVEN" -> "O ID não corresponde às chaves deste aparelho. Confirma o ID LIGA nas Definições."
        // A null code covers non-IO errors and messages without the prefix. It shows the same text
        // as the else branch for unrecognised codes, so neither case can be told apart on screen.
        null -> "Operação indisponível. Verifica a ligação e a disponibilidade do serviço LIGA."
        "SERVER_ERROR" -> "O Portal não conseguiu concluir a operação. Nenhuma entrega foi removida."
        "RATE_LIMITED" -> "Demasiadas consultas ao Portal. Tenta novamente mais tarde."
        "CHALLENGE_LIMIT" -> "Foram solicitados demasiados desafios. Tenta novamente mais tarde."
        "INVALID_REQUEST" -> "A configuração da entrega foi recusada pelo Portal LIGA."
        "UNAUTHENTICATED" -> "Não foi possível autenticar este dispositivo."
        "ENROLLMENT_REQUIRED" -> "Este dispositivo precisa de um convite privado válido."
        "REGISTRATION_DISABLED" -> "A preparação da recepção ainda está desactivada no staging."
        "DEVICE_NOT_FOUND" -> "Este aparelho ainda não está preparado para receber envios."
        "SENDING_DISABLED" -> "O envio de listas está desactivado no staging."
        "PAYLOAD_TOO_LARGE" -> "A configuração da entrega foi recusada pelo Portal LIGA."
        "INBOX_DECRYPT_FAILED" -> "Não foi possível abrir uma entrega cifrada neste aparelho. Nenhuma lista foi importada; a entrega continua pendente. Pode ser necessário reenviá-la após actualizar o Portal."
        "ACK_NOT_PENDING" -> "Esta entrega já tem uma decisão diferente ou deixou de estar pendente."
        "UNKNOWN_OR_CHANGED_DESTINATION" -> "A chave do destinatário mudou ou foi retirada."
        else -> "Operação indisponível. Verifica a ligação e a disponibilidade do serviço LIGA."
    }
}
