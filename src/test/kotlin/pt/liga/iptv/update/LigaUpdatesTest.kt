/*
 * Runs LigaUpdates against an UpdateServer without any activity, covering check, download, install
 * and cancel. freeSpace registers space for the cache directory before every test, and each test
 * closes its server through use. In the first test, parsedAsAndroid gives the downloaded path the
 * APK's own signers, so the attempt passes size and SHA-256 and stops at the certificate step. A
 * byte changed after the check stops the download at SHA-256, no published release leaves the
 * phase at current, and dismiss during a slowed download stops it early.
 */
package pt.liga.iptv.update

import android.app.Activity
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import pt.liga.iptv.stubs.UpdateServer
import pt.liga.iptv.stubs.standInReleaseApk

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LigaUpdatesTest {
    @get:Rule val dir = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The three numbers are the block count, the free blocks and the available blocks.
     */
    @Before fun freeSpace() {
        ShadowStatFs.registerStats(context.cacheDir, 100_000, 100_000, 100_000)
    }

    @Test fun checkFindsTheNewerVersionAndDownloadStopsAtTheSignerCheck() = runBlocking {
        val apk = standInReleaseApk(dir.root, 3300, "1.0-rc.4")
        // The path where the first download attempt for version code 3300 is written; parsing that
        // exact path yields the signers read from the jar.
        parsedAsAndroid(apk, File(context.cacheDir, "ota/release-3300-attempt-1.download.apk"))
        UpdateServer(apk).use {
            val updates = LigaUpdates(context)
            // A silent check still sets the state to available.
            updates.check(silent = true)
            assertEquals("available", updates.state.value.phase)
            assertEquals(3300L, updates.state.value.versionCode)
            // download returns only after the attempt has ended, so the state read below is final.
            updates.download()
            // Size and SHA-256 passed: the attempt got as far as the signer.
            val state = updates.state.value
            assertEquals("error", state.phase)
            assertEquals("erro-verificacao-certificado", state.step)
            assertEquals("O Android não confirmou a assinatura original da LIGA.", state.message)
            assertEquals(apk.length(), state.receivedBytes)
            // After a failed verification there is nothing to install, so install answers with its
            // message.
            assertEquals("Descarregue primeiro a actualização.", updates.install(Robolectric.buildActivity(Activity::class.java).get()))
        }
    }

    @Test fun bytesThatDifferFromTheManifestAreRefused() = runBlocking {
        val apk = standInReleaseApk(dir.root, 3300, "1.0-rc.4")
        UpdateServer(apk).use {
            val updates = LigaUpdates(context)
            updates.check()
            // Bumps one byte in the middle after check, so the bytes served no longer match the
            // SHA-256 that the check was given.
            apk.writeBytes(apk.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
            updates.download()
            assertEquals("erro-verificacao-sha256", updates.state.value.step)
            assertEquals("A integridade da APK não corresponde à actualização aprovada.", updates.state.value.message)
        }
    }

    @Test fun noPublishedUpdateLeavesNone() = runBlocking {
        UpdateServer(null).use {
            val updates = LigaUpdates(context)
            // With nothing published, the state after download is still current with its message.
            updates.checkNow(userRequested = true)
            updates.download()
            assertEquals(
                LigaUpdateState(phase = "current", message = "Ainda não existem actualizações publicadas."),
                updates.state.value,
            )
        }
    }

    @Test fun cancelStopsTheDownload() = runBlocking {
        val apk = standInReleaseApk(dir.root, 3300, "1.0-rc.4")
        UpdateServer(apk).use { server ->
            server.chunkDelayMs = 100
            val updates = LigaUpdates(context)
            updates.check()
            // Unlike download, this returns at once, so dismiss can run while bytes are still
            // arriving.
            updates.startDownload()
            withTimeout(10_000) { updates.state.first { it.receivedBytes > 0 } }
            updates.dismiss()
            // dismiss cancels the transfer and puts the phase back to available.
            withTimeout(10_000) { updates.state.first { it.phase == "available" } }
            assertEquals("Transferência cancelada. Pode tentar novamente.", updates.state.value.message)
            // The server's count of sent bytes must be below the APK's length; poll gives null
            // after 10 s, and the !! then fails the test.
            assertTrue(server.apkSends.poll(10, TimeUnit.SECONDS)!! < apk.length())
        }
    }

    /**
     * Robolectric's parser reads the APK but can't collect its signer (no native zip), so the signer
     * that the JDK verifies in the jar is handed to it for the path the app parses.
     */
    private fun parsedAsAndroid(apk: File, path: File) {
        // Flags 0 asks only for the package info; signingInfo is filled in below.
        val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)!!
        // A JarFile opened with verify true fills codeSigners for an entry only after its bytes
        // are read, which is why each stream is read first.
        val signers = JarFile(apk, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory }.flatMap { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                // The first certificate in each path is the signer's own; distinct then drops the
                // copies that every entry shares.
                entry.codeSigners.orEmpty().map { it.signerCertPath.certificates.first() }
            }.distinct().map { Signature(it.encoded) }
        }
        // The signers read from the jar become the package's signing info for this parse.
        info.signingInfo = SigningInfo(1, signers, null, null)
        // Registered for the download path rather than the APK's own path, because that is the
        // path the app parses.
        shadowOf(context.packageManager).setPackageArchiveInfo(path.path, info)
    }
}
