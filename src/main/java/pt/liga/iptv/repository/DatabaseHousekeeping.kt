package pt.liga.iptv.repository

import java.io.File
import pt.liga.iptv.persistence.LigaDao
import pt.liga.iptv.persistence.LigaDatabase

/**
 * Limpeza de gerações órfãs e consultas de tamanho em disco.
 */
class DatabaseHousekeeping(private val db: LigaDatabase) {
    private val dao: LigaDao = db.dao()

    /** Remove dados da [GenerationStore] e programas de gerações órfãs. Devolve nº de gerações limpas. */
    suspend fun pruneOrphanedGenerations(generationStore: GenerationStore): Int {
        // The two queries can return the same id, so the ids are deduplicated below and each
        // orphan is pruned and counted once.
        val orphans = dao.orphanedGenerations() + dao.orphanedPageOnlyGenerations()
        var pruned = 0
        orphans.distinct().forEach { id ->
            if (id.isNotBlank()) {
                generationStore.removeGeneration(id)
                dao.deleteProgrammes(id)
                pruned++
            }
        }
        return pruned
    }

    /** Tamanho do ficheiro principal da BD (bytes). */
    fun databaseSizeBytes(): Long {
        // Getting the writable database opens it if it is not already open. A null path reports 0.
        val path = db.openHelper.writableDatabase.path ?: return 0L
        val file = File(path)
        return if (file.exists()) file.length() else 0L
    }

    /** Tamanho da BD incluindo ficheiros WAL/SHM (bytes). */
    fun totalSizeBytes(): Long {
        val path = db.openHelper.writableDatabase.path ?: return 0L
        var total = 0L
        val main = File(path)
        if (main.exists()) total += main.length()
        // In WAL mode, recent writes live in the "-wal" and "-shm" files beside the main file, so
        // they are added to give the real disk use.
        val wal = File("$path-wal")
        if (wal.exists()) total += wal.length()
        val shm = File("$path-shm")
        if (shm.exists()) total += shm.length()
        return total
    }
}
