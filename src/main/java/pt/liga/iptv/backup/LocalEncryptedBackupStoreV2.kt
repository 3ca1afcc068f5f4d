/*
 * Stores already-encrypted backup blobs as files named by a random UUID in an app-private folder,
 * checking each blob's size range and five-byte magic prefix before writing and after reading.
 * saveEncrypted writes to a hidden .part file, syncs it and renames it, so list only sees files
 * under their final name. importDocument and exportToDocument move bytes between those files and
 * content URIs through saveEncrypted and read. Every incoming id goes through file, which rejects
 * anything but a lowercase UUID before a path is built, and deletion also drops the matching entry
 * in recoveryKeys.
 */
package pt.liga.iptv.backup

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.liga.iptv.persistence.SecretBox
import pt.liga.iptv.persistence.SecretCodec

/**
 * Armazenamento local de backups cifrados.
 *
 * Guarda apenas blobs com o cabeçalho LGBK, já cifrados.
 */
class LocalEncryptedBackupStoreV2(
    context: Context,
    recoveryCodec: SecretCodec = SecretBox(),
) {
    /**
     * Metadata for one stored file; sha256 is the lowercase hex digest of its contents and
     * modifiedAt is the file's last-modified time in milliseconds.
     */
    data class Stored(val id: String, val size: Long, val sha256: String, val modifiedAt: Long)

    private val context = context.applicationContext
    val recoveryKeys = LocalRecoveryKeyStoreV2(context, recoveryCodec)
    private val folder = File(context.filesDir, "liga-encrypted-backups-v2")
    /**
     * Matches only final file names, so .part temporaries and unrelated files are skipped by list.
     */
    private val pattern = Regex("^backup-([0-9a-f-]{36})\\.liga$")
    private val magic = byteArrayOf(0x4c, 0x47, 0x42, 0x4b, 0x01)
    /**
     * Inclusive upper bound of 8 * 1048576 + 33 = 8388641 bytes; blobs must be between 34 bytes
     * and this.
     */
    private val maxBytes = 8 * 1024 * 1024 + 33

    suspend fun saveEncrypted(envelope: ByteArray): Stored = withContext(Dispatchers.IO) {
        requireEnvelope(envelope)
        if (!folder.isDirectory && !folder.mkdirs()) error("Pasta local de backups indisponível.")
        val id = UUID.randomUUID().toString()
        val destination = file(id)
        val temporary = File(folder, ".backup-$id.part")
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(envelope)
                // Forces the data to storage before the file receives its final name.
                stream.fd.sync()
            }
            if (!temporary.renameTo(destination)) error("Falha a guardar o backup local.")
            info(destination, id)
        } finally {
            // After a successful rename the temporary no longer exists, so this only removes
            // leftovers from a failed write or rename.
            if (temporary.exists()) temporary.delete()
        }
    }

    suspend fun list(): List<Stored> = withContext(Dispatchers.IO) {
        if (!folder.isDirectory) return@withContext emptyList()
        folder.listFiles().orEmpty().mapNotNull { file ->
            val id = pattern.matchEntire(file.name)?.groupValues?.get(1) ?: return@mapNotNull null
            // Only the size is checked here, not the magic; a file whose hashing throws is dropped
            // rather than failing the whole listing.
            if (!file.isFile || file.length() !in 34L..maxBytes.toLong()) return@mapNotNull null
            runCatching { info(file, id) }.getOrNull()
        }.sortedByDescending { it.modifiedAt }
    }

    suspend fun read(id: String): ByteArray = withContext(Dispatchers.IO) {
        val file = file(id)
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if (!file.isFile || file.length() !in 34L..maxBytes.toLong()) {
            error("Backup não encontrado ou demasiado grande.")
        }
        file.readBytes().also(::requireEnvelope)
    }

    suspend fun exportToDocument(id: String, document: Uri): Unit = withContext(Dispatchers.IO) {
        val bytes = read(id)
        try {
            val output = context.contentResolver.openOutputStream(document, "w")
                ?: throw IOException("Não foi possível abrir o ficheiro de destino.")
            output.use { stream ->
                stream.write(bytes)
                stream.flush()
            }
        } finally {
            // Clears the in-memory copy whether or not the write succeeded.
            bytes.fill(0)
        }
    }

    suspend fun importDocument(document: Uri): Stored = withContext(Dispatchers.IO) {
        val input = context.contentResolver.openInputStream(document)
            ?: throw IOException("Não foi possível abrir o ficheiro seleccionado.")
        // Lê em blocos e aborta assim que a origem ultrapassa o tamanho máximo.
        val bytes = input.use { stream ->
            ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so the buffer never exceeds maxBytes; e.g. with
                    // 8388600 bytes held, a read of 100 gives 8388700 and aborts.
                    if (output.size() + read > maxBytes) throw IOException("Backup demasiado grande.")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        }
        try {
            saveEncrypted(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    suspend fun deleteAfterConfirmation(id: String, confirmed: Boolean): Boolean = withContext(Dispatchers.IO) {
        require(confirmed) { "Eliminar um backup exige confirmação." }
        val file = file(id)
        val existed = file.exists()
        val removed = existed && file.delete()
        // The recovery key is removed when the file is gone either way; if delete fails, the key
        // stays and false is returned.
        if (!existed || removed) recoveryKeys.remove(id)
        removed
    }

    internal fun file(id: String): File {
        val uuid = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}".toRegex()
        // Only lowercase hex UUIDs pass, so the name can never contain path separators.
        require(uuid.matches(id)) { "Identificador de backup inválido." }
        return File(folder, "backup-$id.liga")
    }

    private fun requireEnvelope(bytes: ByteArray) {
        // take(5) turns the first five bytes into a list so they compare by value with magic.
        require(bytes.size in 34..maxBytes && bytes.take(5) == magic.toList()) {
            "Ficheiro de backup LIGA inválido ou incompatível."
        }
    }

    private fun info(file: File, id: String): Stored {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return Stored(
            id = id,
            size = file.length(),
            sha256 = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) },
            modifiedAt = file.lastModified(),
        )
    }

}
