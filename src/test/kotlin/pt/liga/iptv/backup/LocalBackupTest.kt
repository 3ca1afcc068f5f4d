/*
 * Takes one local backup through the backup dialog's actions on a single test device. The steps
 * are: create, preview with a wrong recovery code, export to a document, delete, import, preview
 * with the right code, and restore into the database. Between the preview and the restore, a
 * second source and a newer activity row are written, so the final checks show that the restore
 * replaces the database contents instead of merging with them.
 */
package pt.liga.iptv.backup

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.ActivityEntity
import pt.liga.iptv.portal.TestDevice
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalBackupTest {
    private val device = TestDevice(ApplicationProvider.getApplicationContext(), "tv")

    @After fun close() = device.database.close()

    @Test
    fun backupIsCreatedVerifiedExportedImportedAndRestoredIntoTheDatabase() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val repository = device.repository
        val dao = device.database.dao()
        val sala = repository.saveSource("Sala", SourceConfig(Protocol.M3U, "http://127.0.0.1:8080/sala.m3u"))
        dao.saveActivity(ActivityEntity(sala, "canal-1", true, 1_700_000_000_000, 5_000))
        val manager = LocalBackupManagerV2(device, repository)

        // As the dialog's actions run them.
        val created = manager.create(sala, false, true, "")
        // The backup holds the one source and its one activity row.
        assertEquals(1 to 1, created.sources to created.activityRows)
        // A newly generated code does not match the backup's, and the rejection is an
        // IllegalArgumentException whose single message covers both a wrong code and a tampered
        // file.
        val wrong = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { manager.preview(created.file.id, BackupEnvelopeV1.generateRecoveryCode()) }
        }
        assertEquals("Código de recuperação incorrecto ou backup adulterado.", wrong.message)
        val document = Uri.fromFile(File(device.cacheDir, "copia.liga"))
        manager.local.exportToDocument(created.file.id, document)
        // The local copy is deleted before the import, so the imported file can only come from the
        // exported document; the matching sha256 shows the bytes are the same.
        manager.local.deleteAfterConfirmation(created.file.id, true)
        val imported = manager.local.importDocument(document)
        assertEquals(created.file.sha256, imported.sha256)
        val payload = manager.preview(imported.id, created.recoveryCode)
        // The recovery code is stored under the imported id, the id the store now lists.
        manager.local.recoveryKeys.save(imported.id, created.recoveryCode)

        repository.saveSource("Quarto", SourceConfig(Protocol.M3U, "http://127.0.0.1:8080/quarto.m3u"))
        dao.saveActivity(ActivityEntity(sala, "canal-2", true, 1_700_000_000_001, 0))
        repository.replaceFromBackupV2(payload)

        assertEquals(listOf(sala to "Sala"), dao.sourceSnapshot().map { it.id to it.name })
        assertEquals(listOf("canal-1" to 5_000L), dao.activitySnapshotForBackup().map { it.contentId to it.positionMs })
        // Only the imported backup is listed, since the created one was deleted after export.
        assertEquals(listOf(imported.id), manager.local.list().map { it.id })
    }
}
