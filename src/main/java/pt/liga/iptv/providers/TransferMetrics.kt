package pt.liga.iptv.providers

import java.util.LinkedHashMap

/**
 * Métricas técnicas de uma transferência. As métricas de várias tentativas podem ser acumuladas
 * com [merge].
 */
class TransferMetrics {
    @Volatile var requests: Int = 0          // tentativas de conexão feitas (inclui repetições)
        private set
    @Volatile var httpRequests: Int = 0      // pedidos HTTP/HTTPS feitos
        private set
    @Volatile var connections: Int = 0       // ligações de rede efetivamente abertas
        private set
    @Volatile var redirects: Int = 0         // redirecionamentos seguidos
        private set
    @Volatile var bytes: Long = 0            // bytes lidos da rede
        private set
    @Volatile var httpCode: Int = 0          // último código HTTP recebido
        private set
    @Volatile var lastNetworkAt: Long = 0    // epoch ms da última atividade de rede
        private set

    // Tempos acumulados por fase (ms).
    @Volatile var dnsMs: Long = 0;     private set   // DNS
    @Volatile var tcpMs: Long = 0;     private set   // TCP
    @Volatile var tlsMs: Long = 0;     private set   // TLS/SSL
    @Volatile var headersMs: Long = 0; private set   // fase de cabeçalhos

    // Tempo até ao 1º byte do corpo e total do transfer (ms; firstByteMs é -1 até se conhecer)
    @Volatile var firstByteMs: Long = -1; private set
    @Volatile var transferMs: Long = 0;   private set

    /** Fase atual de diagnóstico. */
    @Volatile var phase: String = "inicio"; private set
    /** Tipo de timeout que abortou ("" sem timeout). */
    @Volatile var timeoutKind: String = ""; private set

    /** Pedidos HTTP além do número de tentativas. */
    val retries: Int
        get() = (httpRequests - requests).coerceAtLeast(0)

    // Contagem de respostas por código HTTP.
    val codes = LinkedHashMap<Int, Int>()

    /**
     * Incorpora as métricas de [other] no acumulado [this]: contadores, tempos de fase e códigos
     * somam-se; o código HTTP passa a ser o de [other].
     */
    @Synchronized
    fun merge(other: TransferMetrics) {
        bytes += other.bytes
        requests += other.requests
        httpRequests += other.httpRequests
        redirects += other.redirects
        connections += other.connections
        // This is overwritten even when other never got a response and holds 0.
        httpCode = other.httpCode        // código mais recente
        lastNetworkAt = maxOf(lastNetworkAt, other.lastNetworkAt)
        dnsMs += other.dnsMs
        tcpMs += other.tcpMs
        tlsMs += other.tlsMs
        headersMs += other.headersMs
        // The first known value is kept. If neither side knows it, it stays -1.
        if (firstByteMs < 0L) firstByteMs = other.firstByteMs     // só se ainda não conhecido
        other.codes.forEach { (code, n) -> codes[code] = (codes[code] ?: 0) + n }
        // This uses this object's own clock, not a sum of other's transferMs.
        if (other.httpRequests > 0) transferMs = elapsedMs()
        if (other.timeoutKind.isNotBlank()) timeoutKind = other.timeoutKind
    }

    // Instantes de início (System.nanoTime) da medição e da fase atual.
    private var started = System.nanoTime()
    private var phaseStarted = started

    /** Tempo decorrido desde o início da medição, em milissegundos. */
    fun elapsedMs(): Long = (System.nanoTime() - started) / 1_000_000L

    /** Muda a fase atual e fecha o tempo da anterior. */
    @Synchronized
    fun phase(value: String) {
        val now = System.nanoTime()
        val spent = (now - phaseStarted) / 1_000_000L
        // Only these four phases accumulate time. Time spent in any other phase name is dropped.
        when (phase) {
            "dns" -> dnsMs += spent
            "tcp" -> tcpMs += spent
            "tls" -> tlsMs += spent
            "headers" -> headersMs += spent
        }
        phase = value
        phaseStarted = now
    }

    @Synchronized fun request() {
        // O tempo começa no primeiro pedido.
        if (requests == 0) started = System.nanoTime()
        // Each attempt clears httpCode, so a failed retry does not report the previous attempt's
        // code.
        requests++; httpCode = 0; phase("ligacao")
    }
    @Synchronized fun requestHeaders() { httpRequests++; phase("headers") }
    @Synchronized fun connection() { connections++; phase("tcp") }
    @Synchronized fun redirect() { redirects++ }
    @Synchronized fun headers(code: Int) {
        httpCode = code; codes[code] = (codes[code] ?: 0) + 1
        lastNetworkAt = System.currentTimeMillis(); phase("primeiro-byte")
    }
    @Synchronized fun received(count: Int) {
        // Zero or negative counts change nothing, so they never set firstByteMs.
        if (count <= 0) return
        // This is measured from the first request, not from construction.
        if (firstByteMs < 0) firstByteMs = elapsedMs()
        bytes += count; lastNetworkAt = System.currentTimeMillis(); phase("transferencia")
    }
    @Synchronized fun finish() { transferMs = elapsedMs(); phase("concluida") }
    /** Regista o falhanço: fecha o tempo da fase atual e guarda o tipo. */
    @Synchronized fun failed(kind: String = "") {
        // Re-entering the same phase adds its elapsed time to its total without renaming it.
        phase(phase)
        timeoutKind = kind
        transferMs = elapsedMs()
    }
}
