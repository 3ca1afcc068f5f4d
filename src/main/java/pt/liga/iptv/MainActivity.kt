/*
 * Hosts the app's Compose screen and manages picture-in-picture for playback. configurePip records
 * the playback state, builds previous/toggle/next remote actions as broadcasts to this app's own
 * package, and sets the PiP params, including auto-enter on Android 12 and later. On older
 * versions, onUserLeaveHint enters PiP itself instead. The receiver registered in onCreate and
 * unregistered in onDestroy forwards action commands to pipHandler only while inPip, which
 * onPictureInPictureModeChanged keeps current. setContent builds the view model from
 * application-held services and starts an update check after 8 seconds. It shows an update dialog
 * only when an update is available, the dialog has not been dismissed, and playback is null.
 */
package pt.liga.iptv

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import pt.liga.iptv.ui.LigaScreen
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.update.LigaUpdateState

class MainActivity : ComponentActivity() {
    /**
     * Receives PIP_PREVIOUS, PIP_TOGGLE or PIP_NEXT; onDestroy clears it so a destroyed activity
     * stops calling into it.
     */
    var pipHandler: ((String) -> Unit)? = null
    private var pipAvailable = false
    private var pipPlaying = false
    private var pipAutomatic = false

    /**
     * Compose state, so UI reading it recomposes on PiP changes; only
     * onPictureInPictureModeChanged writes it.
     */
    var inPip by mutableStateOf(false) ; private set

    // Forwards picture-in-picture remote action commands while in PiP mode
    private val pipReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Action broadcasts arriving after PiP has ended are dropped.
            if (!inPip) return
            when (intent.getStringExtra(EXTRA_COMMAND)) {
                // Missing or unknown command extras match no branch and are ignored, so the !!
                // below only sees one of these three values.
                PIP_PREVIOUS, PIP_TOGGLE, PIP_NEXT ->
                    pipHandler?.invoke(intent.getStringExtra(EXTRA_COMMAND)!!)
            }
        }
    }

    fun supportsPip(): Boolean = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /**
     * Distinct request codes keep each action's PendingIntent separate; FLAG_UPDATE_CURRENT
     * refreshes the extras when one is reused, and setPackage keeps the broadcast inside the app
     * to match the non-exported receiver.
     */
    private fun pipAction(command: String, title: String, icon: Int, requestCode: Int): RemoteAction {
        val intent = Intent(PIP_ACTION).setPackage(packageName).putExtra(EXTRA_COMMAND, command)
        val pending = PendingIntent.getBroadcast(
            this, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return RemoteAction(Icon.createWithResource(this, icon), title, title, pending)
    }

    /**
     * The toggle's title, icon and auto-enter follow only the playing value passed here, so this
     * must be called again whenever playback starts or pauses.
     */
    fun configurePip(available: Boolean, isLive: Boolean, playing: Boolean, automatic: Boolean) {
        pipAvailable = available && supportsPip()
        pipPlaying = playing
        // Automatic entry counts only when PiP is actually available.
        pipAutomatic = automatic && pipAvailable
        if (!pipAvailable) {
            // Auto-enter is switched off explicitly so params set by an earlier call no longer
            // pull the activity into PiP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && supportsPip()) {
                setPictureInPictureParams(PictureInPictureParams.Builder().setAutoEnterEnabled(false).build())
            }
            return
        }
        val actions = mutableListOf<RemoteAction>()
        // For live content there are three actions: previous, toggle, next. Otherwise only the
        // toggle is shown.
        if (isLive) {
            actions.add(pipAction(PIP_PREVIOUS, "Canal anterior", android.R.drawable.ic_media_previous, 101))
        }
        actions.add(
            pipAction(
                PIP_TOGGLE, if (playing) "Pausar" else "Reproduzir",
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                102,
            ),
        )
        if (isLive) {
            actions.add(pipAction(PIP_NEXT, "Canal seguinte", android.R.drawable.ic_media_next, 103))
        }
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(actions)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter applies only while playing; for example, automatic true but paused sets
            // it to false.
            builder.setAutoEnterEnabled(pipAutomatic && playing)
        }
        setPictureInPictureParams(builder.build())
    }

    /**
     * Returns false instead of throwing when the system refuses entry; the no-argument call uses
     * the params last set by configurePip.
     */
    fun openPip(): Boolean {
        if (!pipAvailable || !supportsPip()) return false
        return try {
            @Suppress("DEPRECATION")
            enterPictureInPictureMode()
            true
        } catch (_: IllegalStateException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Fallback for versions before Android 12, where setAutoEnterEnabled does not exist: enter
        // PiP when the user leaves while playing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && pipAutomatic && pipPlaying && !inPip) {
            openPip()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(pipReceiver)
        pipHandler = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app, such as the PiP
        // action intents.
        ContextCompat.registerReceiver(
            this,
            pipReceiver,
            IntentFilter(PIP_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        enableEdgeToEdge()
        setContent {
            val app = application as LigaApplication
            // The factory hands in the application's repository, preferences and artwork;
            // viewModel() keeps the instance across configuration changes.
            val vm: LigaViewModel = viewModel(
                factory =
                    object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                            LigaViewModel(app.repository, app.preferences, app.artwork) as T
                    },
            )
            val update by app.updates.state.collectAsStateWithLifecycle()
            val playing by vm.playback.collectAsStateWithLifecycle()
            // Saveable, so a dismissed dialog stays dismissed across configuration changes.
            var updateDismissed by rememberSaveable { mutableStateOf(false) }

            // Check for updates shortly after startup
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) runs this once when the content enters composition, 8
                // seconds after that.
                delay(8_000)
                app.updates.check(true)
            }

            Box {
                LigaScreen(vm)
                // The dialog waits while playback is non-null and appears once it returns to null.
                if (!updateDismissed && update.phase == "available" && playing == null) {
                    AlertDialog(
                        onDismissRequest = { updateDismissed = true },
                        confirmButton = {
                            UpdateConfirmButton(
                                onConfirm = { app.updates.startDownload() },
                                onDismiss = { updateDismissed = true },
                            )
                        },
                        dismissButton = {
                            UpdateDismissButton(onClick = { updateDismissed = true })
                        },
                        title = { Text("Atualização disponível") },
                        text = {
                            UpdateText(update)
                        },
                    )
                }
            }
        }
    }

    companion object {
        private const val PIP_ACTION = "pt.liga.iptv.action.PIP"
        const val PIP_PREVIOUS = "previous"
        const val PIP_TOGGLE = "toggle"
        const val PIP_NEXT = "next"
        private const val EXTRA_COMMAND = "command"
    }
}

/** Starts the download and closes the dialog; progress then shows in Settings. */
@Composable
private fun UpdateConfirmButton(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Starts the download first, then closes the dialog.
    TextButton(onClick = { onConfirm(); onDismiss() }) { Text("Actualizar") }
}

@Composable
private fun UpdateDismissButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Agora não") }
}

@Composable
private fun UpdateText(update: LigaUpdateState) {
    // Only blank notes are removed, since the version line always has its prefix. With blank notes
    // the text is just "Versão 1.2"; otherwise the notes follow after an empty line.
    Text(listOf("Versão ${update.versionName}", update.notes).filter { it.isNotBlank() }.joinToString("\n\n"))
}
