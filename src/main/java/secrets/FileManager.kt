package secrets

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.HostOs
import java.awt.Desktop
import java.io.File

/** Button label naming the host OS's file manager. */
val label: String = when {
    // Checked before Windows; any other OS gets the generic label.
    HostOs.isMac -> "Reveal in Finder"
    HostOs.isWindows -> "Show in Explorer"
    else -> "Open folder"
}

/** Opens [file] with the desktop's default handler; failures are logged and returned. */
fun openInFileManager(file: File): Result<Unit> =
    runCatching { Desktop.getDesktop().open(file) }
        .onFailure { AppLogger.e("FileManager", "Couldn't open $file", it) }
