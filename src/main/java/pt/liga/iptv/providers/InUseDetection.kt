package pt.liga.iptv.providers

/**
 * Detects the "your connection/session is already in use" semantic carried by
 * an HTTP refusal, so it can be told apart from a genuine refusal.
 *
 * A refusal code is required first ([REFUSAL_CODES]); then case-insensitive
 * [PATTERNS] must match the start of the body. A refusal without a matching
 * body is not reported as a session refusal.
 */
object InUseDetection {

    /** Maximum body characters inspected. */
    private const val PROBE_CHARS = 2048

    /**
     * HTTP codes that may carry a "connection/session already in use" refusal:
     * `401`, `403`, `409`, `423`, `429` and `503`.
     */
    private val REFUSAL_CODES = setOf(401, 403, 409, 423, 429, 503)

    /**
     * Case-insensitive patterns matching connection/session-limit semantics
     * in English panel phrasings.
     */
    private val PATTERNS = listOf(
        // <something> is already in use
        Regex("already\\s+(?:in\\s+)?use", RegexOption.IGNORE_CASE),
        // max(imum) connections/sessions/devices/users allowed
        Regex("max(?:imum)?\\s+(?:concurrent\\s+)?(?:connections?|sessions?|devices?|users?|streams?)", RegexOption.IGNORE_CASE),
        // too many (concurrent) connections/sessions/devices/users
        Regex("too\\s+many\\s+(?:concurrent\\s+)?(?:connections?|sessions?|devices?|users?|streams?|requests)", RegexOption.IGNORE_CASE),
        // concurrent connections limit reached / exceeded
        Regex("concurrent\\s+(?:connection|session|device|user|stream)s?\\s+(?:limit|exceeded|reached)", RegexOption.IGNORE_CASE),
        // limit(ed) (of) connections/sessions, not preceded by "no", "not" or "without"
        Regex("(?<!no\\s)(?<!not\\s)(?<!without\\s)\\blimit(?:ed)?\\s+(?:of\\s+)?(?:concurrent\\s+)?(?:connections?|sessions?|devices?|users?|streams?)", RegexOption.IGNORE_CASE),
        // simultaneous connections/sessions
        Regex("simultaneous\\s+(?:connections?|sessions?|devices?|users?|streams?)", RegexOption.IGNORE_CASE),
        // session/connection busy on another device
        Regex("session\\s+(?:already\\s+)?(?:active|in\\s+use|started)\\s+on\\s+(?:another|other)\\s+device", RegexOption.IGNORE_CASE),
        // account is already/currently in use
        Regex("account\\s+(?:is\\s+)?(?:already|currently)\\s+in\\s+use", RegexOption.IGNORE_CASE),
        // out of / no available connections, sessions, slots
        Regex("out\\s+of\\s+(?:available\\s+)?(?:connections?|sessions?|slots?)", RegexOption.IGNORE_CASE),
        Regex("no\\s+(?:free|available)\\s+(?:connections?|sessions?|slots?)", RegexOption.IGNORE_CASE),
        // device/stb limit reached / blocked
        Regex("\\bstb\\b[^.]{0,40}\\b(?:limit|blocked|max)\\b", RegexOption.IGNORE_CASE),
        Regex("\\b(?:device|account)\\b[^.]{0,40}\\bblocked\\b", RegexOption.IGNORE_CASE),
    )

    /**
     * Whether [httpCode]/[bodyPrefix] indicate the provider refused a *new*
     * session because an equivalent one is already active.
     *
     * Only [REFUSAL_CODES] paired with a matching [PATTERNS] body qualify.
     * A null or blank body never matches.
     */
    fun isSessionRefusal(httpCode: Int, bodyPrefix: String?): Boolean {
        // The code is checked first, so a 200 or 404 body saying "already in use" never counts.
        if (httpCode !in REFUSAL_CODES) return false
        // Truncation bounds regex work on large bodies; a null body becomes empty.
        val body = bodyPrefix?.take(PROBE_CHARS).orEmpty()
        // A blank body returns false without scanning any pattern.
        if (body.isBlank()) return false
        // A match anywhere in the probed prefix qualifies, not only one at its start.
        return PATTERNS.any { it.containsMatchIn(body) }
    }

    /**
     * Like [isSessionRefusal], but only for bodies that start (after leading
     * whitespace) with a JSON object.
     */
    fun isSessionRefusalJson(httpCode: Int, bodyPrefix: String?): Boolean {
        // Same code gate as isSessionRefusal.
        if (httpCode !in REFUSAL_CODES) return false
        val body = bodyPrefix?.take(PROBE_CHARS).orEmpty()
        // Leading whitespace is ignored: "  {\"error\":\"max connections\"}" qualifies, while a
        // JSON array or HTML page does not.
        if (body.isBlank() || !body.trimStart().startsWith("{")) return false
        // Patterns run on the untrimmed prefix, as in isSessionRefusal.
        return PATTERNS.any { it.containsMatchIn(body) }
    }
}
