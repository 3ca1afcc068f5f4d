/*
 * Carries a categorised provider error whose exception message is always the reason's fixed
 * Portuguese text. The optional fields record where and how the failure happened, down to the HTTP
 * code and the Retry-After delay, for diagnosis without changing what the user sees.
 */
package pt.liga.iptv.domain

/**
 * Provider.resolveReplay throws one of these with reason UNSUPPORTED and stage "replay" unless a
 * provider overrides it.
 */
class ProviderFailure(
    val reason: Reason,
    val httpCode: Int? = null,
    val stage: String? = null,
    val endpointVariant: String? = null,
    val transportPhase: String? = null,
    /** Retry-After value in seconds. */
    val retryAfterSeconds: Long? = null,
    /** Debug detail. */
    val evidence: String? = null,
) : Exception(reason.safeMessage) {

    /**
     * Each reason's safeMessage goes straight to Exception, so the message shows only this text
     * and never includes the evidence string or any other field.
     */
    enum class Reason(val safeMessage: String) {
        INVALID_CONFIG("Configuração da fonte inválida."),
        NETWORK("Não foi possível contactar a fonte. Verifique a ligação e o endereço."),
        TIMEOUT("A fonte demorou demasiado tempo a responder."),
        HTTP("A fonte devolveu um erro HTTP."),
        RATE_LIMIT("A fonte limitou os pedidos. Aguarde antes de voltar a sincronizar."),
        AUTH("A fonte recusou a autenticação."),
        REDIRECT("Redireccionamento recusado por segurança ou limite de tentativas."),
        FORMAT("Resposta da fonte inválida ou incompleta."),
        EMPTY("A fonte não forneceu conteúdos para este módulo. A cache anterior foi mantida."),
        UNSUPPORTED("Este módulo não é disponibilizado pela fonte."),
        PAGINATION("Não foi possível confirmar a integridade das páginas do catálogo."),
        LIMIT("A resposta excede um limite de segurança. Importação não activada."),
        SPACE("Espaço insuficiente ou limite de 256 MiB da transferência excedido. A cache anterior foi preservada."),
        TRANSFER_INTERRUPTED("A transferência foi interrompida antes de terminar."),
        STORAGE("Não foi possível guardar os dados localmente."),
        IN_USE("Fonte em uso — a sessão já está activa noutro dispositivo. " +
            "A conta pode não permitir ligações em simultâneo."),
    }
}
