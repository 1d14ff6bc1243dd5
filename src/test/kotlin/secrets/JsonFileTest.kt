/*
 * Checks JsonFile holding a list of strings with an empty list as its default. A missing file
 * loads as that default, and a save is read back by a fresh instance. hasChanged stays false after
 * the instance's own save but turns true after an outside edit. An undecodable file is renamed
 * aside and loading falls back to the default.
 */
package secrets

import java.nio.file.Path
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class JsonFileTest {
    @TempDir
    lateinit var dir: Path

    private val file get() = dir.resolve("flows.json").toFile()

    private fun jsonFile() = JsonFile(file, ListSerializer(String.serializer()), emptyList())

    @Test
    fun `load, save and hasChanged`() {
        val flows = jsonFile()
        assertEquals(emptyList(), flows.load())
        flows.save(listOf("login", "checkout"))
        assertFalse(flows.hasChanged())
        assertEquals(listOf("login", "checkout"), jsonFile().load())
        file.writeText("""["edited"]""")
        assertTrue(flows.hasChanged())
    }

    @Test
    fun `an undecodable file is set aside to the first free unreadable name`() {
        file.writeText("{ nope")
        // With the plain .unreadable name already taken, the set-aside copy must go to the suffix
        // .1.
        dir.resolve("flows.json.unreadable").toFile().writeText("older")
        assertEquals(emptyList(), jsonFile().load())
        assertEquals("{ nope", dir.resolve("flows.json.unreadable.1").toFile().readText())
        assertFalse(file.exists())
    }
}
