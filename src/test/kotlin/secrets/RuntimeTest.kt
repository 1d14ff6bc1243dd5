/*
 * Captures every AppLogger message in a list through a sink that is set when the test class is
 * built and removed after each test. One case checks that PendingWrites.flushAll runs all
 * registered writers even when one throws. Another checks that supervisedScope logs a failed
 * coroutine by its name without cancelling a sibling. A third checks that a failed file-manager
 * open comes back as a failed Result and a log line.
 */
package secrets

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.HostOs
import ge.devtool.app.storage.supervisedScope
import java.io.File
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Pending writes, the supervised scope and the file manager: what runs beside the stores. */
class RuntimeTest {
    private val logged = mutableListOf<String>()

    init {
        AppLogger.setSink { _, _, message, _ -> synchronized(logged) { logged += message } }
    }

    @AfterTest
    fun dropSink() = AppLogger.setSink(null)

    @Test
    fun `flushAll commits every writer even past a failing one`() {
        val committed = mutableListOf<String>()
        val writers = listOf(
            PendingWrites.PendingWrite { committed += "a" },
            PendingWrites.PendingWrite { throw IllegalStateException("disk full") },
            PendingWrites.PendingWrite { committed += "c" },
        )
        writers.forEach(PendingWrites::register)
        PendingWrites.flushAll()
        // Sorted because the order in which writers run is not asserted.
        assertEquals(listOf("a", "c"), committed.sorted())
        assertEquals(listOf("a pending write failed"), logged)
    }

    @Test
    fun `a failing coroutine is logged by name and its siblings go on`() = runBlocking {
        val scope = supervisedScope()
        scope.launch(CoroutineName("loader")) { error("boom") }.join()
        val sibling = scope.launch { }
        sibling.join()
        assertTrue(sibling.isCompleted && !sibling.isCancelled)
        assertEquals(listOf("A coroutine failed (loader)"), logged)
    }

    @Test
    fun `the file manager is named for the host, and a failed open is returned and logged`() {
        if (HostOs.isLinux) assertEquals("Open folder", label)
        // The test expects opening the current directory to fail here and to log once with its
        // path.
        val result = openInFileManager(File("."))
        assertTrue(result.isFailure)
        assertEquals(listOf("Couldn't open ."), logged)
    }
}
