package pt.liga.iptv.ui

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.persistence.CacheSecretBox
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.Preferences
import pt.liga.iptv.persistence.SecretBox
import pt.liga.iptv.providers.HttpTransport
import pt.liga.iptv.providers.M3uProvider
import pt.liga.iptv.providers.PlaylistSpool
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.XtreamProvider
import pt.liga.iptv.repository.ArtworkStore
import pt.liga.iptv.repository.CatalogRepository
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.panel.IptvPanel

/** A source added through SourceDialog's form reaches the view model with its protocol's fields. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SourceDialogTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val panel = IptvPanel()
    private val db = Room.databaseBuilder(context, LigaDatabase::class.java, "liga-clean-v7.db").build()

    @After
    fun stop() {
        db.close()
        panel.close()
    }

    @Test
    fun stalkerPortalIsAddedFromTheForm() {
        AndroidKeyStoreStandIn.install()
        val http = HttpTransport()
        val repository = CatalogRepository(
            database = db,
            secrets = CacheSecretBox(SecretBox(), File(context.noBackupFilesDir, "cache-key-v2")),
            providers = mapOf(
                Protocol.STALKER to StalkerProvider(http, importDirectory = File(context.noBackupFilesDir, "stalker-import")),
                Protocol.XTREAM to XtreamProvider(http),
                Protocol.M3U to M3uProvider(http, PlaylistSpool(File(context.noBackupFilesDir, "m3u-import"))),
            ),
            defaultEpgUrl = MutableStateFlow(""),
        )
        val vm = LigaViewModel(repository, Preferences(context), ArtworkStore(File(context.cacheDir, "artwork-v1")))
        var closed = false
        compose.setContent {
            SourceDialog(null, { closed = true }) { name, config -> vm.addSource(name, config) { closed = true } }
        }
        compose.onNodeWithText("Stalker").performClick()
        compose.onNodeWithText("Nome").performTextInput("Portal da sala")
        compose.onNodeWithText("Endereço do servidor").performTextInput("${panel.origin}/c/")
        compose.onNodeWithText("Endereço MAC").performTextInput("00:1A:79:4C:00:01")
        compose.onNodeWithText("Guardar").performClick()
        // The view model works on the main thread, which the rule runs while it waits.
        compose.waitUntil(30_000) { closed }
        val source = runBlocking { repository.sources.first() }.single()
        assertEquals("Portal da sala", source.name)
        val config = runBlocking { repository.config(source.id) }
        assertEquals(Protocol.STALKER, config.protocol)
        assertEquals("${panel.origin}/c/", config.endpoint)
        assertEquals("00:1A:79:4C:00:01", config.mac)
    }
}
