/*
 * Keeps source configurations as Gson JSON, sealed by SecretCodec inside Room rows, and reads them
 * back. save and revisedRow build rows, while revisedRow, load and updateAuthenticatedSession open
 * the sealed JSON and pass it through migrate, so fields missing from stored JSON come back as
 * empty values instead of null. save runs validate before writing, and revisedRow refuses a source
 * whose stored config hides its credentials. updateAuthenticatedSession rewrites the sealed config
 * in one transaction, and only when the stored value still equals what the caller expected.
 */
package pt.liga.iptv.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.domain.safeSourceLabel
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SecretCodec
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.checkedUrl

class SourceConfigStore internal constructor(
    private val db: LigaDatabase,
    private val secrets: SecretCodec
) {
    private val dao = db.dao()
    private val json = Gson()

    /** Valida nome, URLs, cabeçalhos e campos específicos do protocolo antes de gravar. */
    fun validate(name: String, config: SourceConfig) {
        require(name.isNotBlank())
        checkedUrl(config.endpoint)
        if (config.epgUrl.isNotBlank()) checkedUrl(config.epgUrl)
        val headerBuilder = Headers.Builder()
        // Headers.Builder.add throws IllegalArgumentException for an invalid header name or value,
        // so a bad header stops validation here.
        config.headers.forEach { (key, value) -> headerBuilder.add(key, value) } // captura CRLF
        if (config.protocol == Protocol.STALKER) {
            // Needs six colon-separated hex pairs in any case, so "00:1a:79:AB:CD:EF" passes and
            // "001A79ABCDEF" fails.
            require(Regex("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}").matches(config.mac))
        }
        val magProfile = config.magProfile.orEmpty()
        if (magProfile.isNotEmpty()) {
            // This check applies to every protocol, not only Stalker: each key must be in
            // StalkerProvider.PROFILE_FIELDS and each value at most 4096 characters long.
            require(magProfile.all { (key, value) -> key in StalkerProvider.PROFILE_FIELDS && value.length <= 4_096 })
        }
        if (config.protocol == Protocol.XTREAM) {
            require(config.username.isNotBlank() && config.password.isNotBlank())
        }
    }

    suspend fun save(name: String, config: SourceConfig): String = withContext(Dispatchers.IO) {
        validate(name, config)
        // The row id and configurationRevision are two separate UUIDs, and revisedRow later
        // replaces only the revision.
        val id = UUID.randomUUID().toString()
        dao.saveSource(
            SourceEntity(
                id = id,
                name = safeSourceLabel(name, config.protocol.name),
                protocol = config.protocol.name,
                encryptedConfig = secrets.seal(json.toJson(config)),
                ordinal = System.currentTimeMillis(),
                configurationRevision = UUID.randomUUID().toString()
            )
        )
        id
    }

    /** Constrói o registo substituto, recusando listas com credenciais ocultas. */
    fun revisedRow(previous: SourceEntity, name: String, config: SourceConfig): SourceEntity {
        // The previous config is opened only to read hideCredentialsInUi, and none of its other
        // fields carry into the new row.
        val current = migrate(json.fromJson(secrets.open(previous.encryptedConfig), SourceConfig::class.java))
        require(!current.hideCredentialsInUi) {
            "Os dados de ligação desta lista recebida estão ocultos e não podem ser editados."
        }
        return previous.copy(
            name = safeSourceLabel(name, config.protocol.name),
            protocol = config.protocol.name,
            encryptedConfig = secrets.seal(json.toJson(config.copy(token = ""))),
            configurationRevision = UUID.randomUUID().toString()
        )
    }

    suspend fun load(source: String): SourceConfig = withContext(Dispatchers.IO) {
        // A missing row and an unreadable row both raise INVALID_CONFIG, but only the unreadable
        // case carries evidence.
        val row = dao.source(source) ?: throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG)
        // Uma configuração que não se consegue abrir ou ler passa a INVALID_CONFIG com código próprio.
        try {
            migrate(json.fromJson(secrets.open(row.encryptedConfig), SourceConfig::class.java))
        } catch (error: Exception) {
            throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, evidence = "config-ilegivel")
        }
    }

    /** `Gson` ignora valores por omissão do construtor Kotlin em campos ausentes. */
    private fun migrate(config: SourceConfig): SourceConfig = config.copy(
        protocol = config.protocol ?: Protocol.M3U,
        endpoint = config.endpoint ?: "",
        username = config.username ?: "",
        password = config.password ?: "",
        mac = config.mac ?: "",
        headers = config.headers ?: emptyMap(),
        token = config.token ?: "",
        epgUrl = config.epgUrl ?: ""
    )

    /**
     * Compare-and-swap dentro de uma única transacção Room: só grava `config` se o
     * registo ainda coincidir com `expected`. Numa fonte Stalker que difira apenas no
     * token, o registo já gravado prevalece sem erro; qualquer outra diferença falha.
     */
    suspend fun updateAuthenticatedSession(source: String, expected: SourceConfig, config: SourceConfig) =
        db.withTransaction {
            val row = dao.source(source) ?: throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG)
            val current = migrate(json.fromJson(secrets.open(row.encryptedConfig), SourceConfig::class.java))
            if (current != expected) {
                // For example, if the stored token is "b", the expected token is "a" and
                // everything else matches, the call returns and keeps "b". A differing endpoint
                // would instead throw source-changed.
                val stalkerSameIdentity = current.protocol == Protocol.STALKER &&
                    current.copy(token = "") == expected.copy(token = "")
                if (!stalkerSameIdentity) {
                    throw ProviderFailure(
                        ProviderFailure.Reason.INVALID_CONFIG,
                        evidence = "source-changed"
                    )
                }
                return@withTransaction
            }
            // When config already equals the stored value, nothing is written. Otherwise only
            // encryptedConfig is replaced, and the row keeps its configurationRevision and
            // ordinal.
            if (current != config) {
                val payload = json.toJson(config)
                dao.saveSource(row.copy(encryptedConfig = secrets.seal(payload)))
            }
        }
}
