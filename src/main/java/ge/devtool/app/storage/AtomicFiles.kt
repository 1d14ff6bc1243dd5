package ge.devtool.app.storage

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

// Writes files through a temp file in the target's directory that is then moved over the target
object AtomicFiles {
    /**
     * Kotlin's toByteArray encodes as UTF-8.
     */
    fun writeText(
        target: File,
        text: String,
    ) = writeBytesAtomically(target, text.toByteArray())

    fun writeBytesAtomically(
        target: File,
        bytes: ByteArray,
    ) {
        // absoluteFile gives a bare name like "x.json" a parent; parentFile alone would be null.
        val dir = target.absoluteFile.parentFile
        dir.mkdirs()
        // The temp file sits in the target's own directory so the move stays on one filesystem;
        // for "ui_prefs.json" it looks like ".ui_prefs.json.<random>.tmp".
        val temp = File.createTempFile(".${target.name}.", ".tmp", dir)
        moveAtomically(temp.toPath(), target) { temp.writeBytes(bytes) }
    }

    // runs write, then moves temp over target; temp is removed afterwards whether or not a step threw
    fun moveAtomically(
        temp: Path,
        target: File,
        write: () -> Unit,
    ) {
        try {
            // If write throws, the move is skipped and the target keeps its old content.
            write()
            try {
                Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // plain replace where atomic moves aren't supported
                Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // runs on every path, a no-op if the move already took it
            runCatching { Files.deleteIfExists(temp) }.onFailure { e ->
                AppLogger.w("AtomicFiles", "Couldn't remove temporary file $temp: ${e.message}")
            }
        }
    }
}
