package pt.liga.iptv.update

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

// Suspending block that waits for the download task and yields its file.
internal fun downloaded(task: Deferred<File>): suspend CoroutineScope.() -> File = { task.await() }
