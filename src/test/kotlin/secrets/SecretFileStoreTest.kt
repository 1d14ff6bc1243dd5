/*
 * Exercises SecretFileStore over a temporary secrets.json whose key comes from a plain key file
 * through a one-store chain. A corrupt file, or one whose key is gone, is moved aside and the
 * store starts empty. An unknown format or a wrong key leaves the file untouched and drops writes.
 * Values are bound to their entry names, and reset moves both files aside.
 */
package secrets

import java.nio.file.Path
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SecretFileStoreTest {
    @TempDir
    lateinit var dir: Path

    private val file get() = dir.resolve("secrets.json").toFile()
    private val keyFile get() = dir.resolve("secrets.key").toFile()

    /** A store as the app builds it, with the plain key file as its one key store. */
    private fun store() = SecretFileStore(file, chainOf(FileSecretStore(keyFile)), listOf(keyFile))

    /**
     * Lists set-aside copies, which carry a tag and a further suffix after secrets.json.
     */
    private fun asideNames(tag: String) = dir.toFile().list()!!.filter { it.startsWith("secrets.json.$tag-") }

    @Test
    fun `a corrupt file is moved aside and the store starts empty`() {
        file.writeText("{ not json")
        val store = store()
        assertNull(store.getEntry("a"))
        assertEquals(1, asideNames("corrupt").size)
        store.putEntry("a", "value-a")
        assertEquals("value-a", store.getEntry("a"))
    }

    @Test
    fun `a file whose key is gone is moved aside`() {
        store().putEntry("a", "value-a")
        keyFile.delete()
        assertNull(store().getEntry("a"))
        assertEquals(1, asideNames("nokey").size)
        assertFalse(file.exists())
    }

    @Test
    fun `an unknown format or a wrong key leaves the file as it is and refuses writes`() {
        file.writeText("""{"format": 2, "sealed": "x"}""")
        val unknown = store()
        // The write is dropped and the store reports itself unavailable, so the unknown file
        // survives unchanged.
        unknown.putEntry("a", "value-a")
        assertFalse(unknown.isAvailable())
        assertEquals("""{"format": 2, "sealed": "x"}""", file.readText())

        file.delete()
        store().putEntry("a", "value-a")
        val sealed = file.readText()
        // Replacing the key with a fresh one leaves the sealed file unreadable but not treated as
        // corrupt.
        FileSecretStore(keyFile).setData(KeyGenerator.generate())
        val wrongKey = store()
        assertNull(wrongKey.getEntry("a"))
        wrongKey.putEntry("b", "value-b")
        assertEquals(sealed, file.readText())
    }

    @Test
    fun `a sealed value opens only under its own name`() {
        store().putEntry("a", "value-a")
        // Renaming the entry in the JSON makes its value fail to open, so the name is part of what
        // was sealed.
        file.writeText(file.readText().replace("\"a\"", "\"b\""))
        assertNull(store().getEntry("b"))
    }

    @Test
    fun `reset moves secrets json and its key files aside`() {
        val store = store()
        store.putEntry("a", "value-a")
        assertTrue(store.reset())
        assertFalse(file.exists() || keyFile.exists())
        assertEquals(2, dir.toFile().list()!!.count { ".reset-" in it })
        assertNull(store.getEntry("a"))
    }
}
