/*
 * Drives each OS key store through a fake Opener that records standard input and answers by
 * subcommand, so no real tool runs. Every store is checked for a found key, a missing one and a
 * tool failure. The secret service and keychain tell missing from failed by exit code and error
 * text, DPAPI keeps protected bytes in a file, and the plain key file must be owner-only on POSIX.
 */
package secrets

import ge.devtool.app.storage.PrivateFiles
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/** The OS key stores, each through an [Opener] that answers the way its tool does. */
class KeyStoresTest {
    @TempDir
    lateinit var dir: Path

    private val key = ByteArray(32) { it.toByte() }
    private val encoded = Base64.getEncoder().encodeToString(key)

    /** What each run was given on standard input. */
    private val inputs = mutableListOf<String>()

    /** Answers each command by its subcommand (args[1]). */
    private fun tool(vararg answers: Pair<String, ProcessResult>) = Opener { args, input, _ ->
        inputs += input
        // getValue throws for an unanswered subcommand, so an unexpected command fails the test.
        answers.toMap().getValue(args[1])
    }

    private fun result(exit: Int, out: String = "", err: String = "") = ProcessResult(exit, out, err)

    private fun secretService(vararg answers: Pair<String, ProcessResult>) =
        SecretServiceStore("App", "secrets-key", tool(*answers)) { "/usr/bin/secret-tool" }

    @Test
    fun `secret service lookup found, not found and failed`() {
        assertContentEquals(key, secretService("lookup" to result(0, "$encoded\n")).getData())
        // Exit 1 with empty stderr means no key, while the same exit with error text throws.
        assertNull(secretService("lookup" to result(1)).getData())
        assertFailsWith<SecretException> {
            secretService("lookup" to result(1, err = "secret-tool: Cannot autolaunch D-Bus")).getData()
        }
    }

    @Test
    fun `secret service stores only when the search finds no item`() {
        secretService("search" to result(0), "store" to result(0)).setData(key)
        // Search gets empty input and store gets the Base64 key, so the key travels on standard
        // input.
        assertEquals(listOf("", encoded), inputs)
        assertFailsWith<SecretException> {
            // A search that lists an item means one already exists, and setData throws instead of
            // adding another.
            secretService("search" to result(0, "[/1]\nlabel = App secrets key\n")).setData(key)
        }
        assertFailsWith<SecretException> {
            secretService("search" to result(1, err = "secret-tool: no keyring")).setData(key)
        }
    }

    @Test
    fun `keychain read found, not found and failed`() {
        fun keychain(answer: ProcessResult) = KeychainSecretStore("App", "secrets-key", tool("find-generic-password" to answer))
        assertContentEquals(key, keychain(result(0, "$encoded\n")).getData())
        // Exit 44 reads as not found, and exit 51 with error text throws.
        assertNull(keychain(result(44)).getData())
        assertFailsWith<SecretException> { keychain(result(51, err = "user interaction is not allowed")).getData() }
    }

    @Test
    fun `keychain add, a duplicate item and a field with a quote`() {
        KeychainSecretStore("App", "secrets-key", tool("-i" to result(0))).setData(key)
        // The whole add command goes as one stdin line to the -i subcommand with each field
        // quoted, so a field holding a quote throws IllegalArgumentException rather than reaching
        // the tool.
        assertEquals("add-generic-password -s \"App\" -a \"secrets-key\" -w \"$encoded\"\n", inputs.single())
        assertFailsWith<SecretException> { KeychainSecretStore("App", "secrets-key", tool("-i" to result(45))).setData(key) }
        assertFailsWith<IllegalArgumentException> { KeychainSecretStore("App\"", "secrets-key", tool()).setData(key) }
    }

    /** Answers like PowerShell DPAPI, with "protect" and "unprotect" both reversing the bytes. */
    private fun powerShell(exit: Int = 0, empty: Boolean = false) = Opener { _, input, _ ->
        inputs += input
        // Reversing makes protect and unprotect inverses, so the file differs from the key yet
        // reads back to it.
        val bytes = Base64.getDecoder().decode(input).reversedArray()
        ProcessResult(exit, if (empty) "" else Base64.getEncoder().encodeToString(bytes), "")
    }

    @Test
    fun `dpapi protects the key and reads it back`() {
        val file = dir.resolve("secrets-key.dpapi").toFile()
        DpapiSecretStore(file, powerShell(), "powershell.exe").setData(key)
        assertEquals(Base64.getEncoder().encodeToString(key.reversedArray()), file.readText())
        assertContentEquals(key, DpapiSecretStore(file, powerShell(), "powershell.exe").getData())

        assertFailsWith<SecretException> { DpapiSecretStore(file, powerShell(exit = 3), "powershell.exe").getData() }
        assertFailsWith<SecretException> { DpapiSecretStore(file, powerShell(empty = true), "powershell.exe").getData() }

        inputs.clear()
        file.writeText("not base64!")
        assertFailsWith<SecretException> { DpapiSecretStore(file, powerShell(), "powershell.exe").getData() }
        // Content that is not Base64 throws before PowerShell runs, so no input is recorded.
        assertEquals(emptyList(), inputs)
    }

    @Test
    fun `the plain key file is written owner-only and read back`() {
        val file = dir.resolve("secrets.key").toFile()
        FileSecretStore(file).setData(key)
        assertContentEquals(key, FileSecretStore(file).getData())
        // Checked only where POSIX permissions exist.
        if (PrivateFiles.isPosixSupported) {
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())))
        }
    }
}
