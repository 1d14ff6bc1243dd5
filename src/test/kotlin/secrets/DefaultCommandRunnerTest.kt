/*
 * Runs real shell commands through DefaultCommandRunner to check that standard input reaches the
 * process, that stdout, stderr and the exit code come back separately, and that a command running
 * past its timeout throws.
 */
package secrets

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DefaultCommandRunnerTest {
    @Test
    fun `stdin reaches the process and stdout and the exit code come back`() {
        val result = run(DefaultCommandRunner, "echo", listOf("sh", "-c", "cat; echo oops >&2; exit 3"), input = "hello")
        assertEquals(3, result.exitCode)
        assertEquals("hello", result.output)
        assertEquals("oops\n", result.errorOutput)
    }

    @Test
    fun `a command past its timeout throws`() {
        val error = assertFailsWith<SecretException> {
            run(DefaultCommandRunner, "sleep", listOf("sleep", "10"), timeoutMillis = 300)
        }
        // A 300 ms timeout appears as 0 s, so the message is expected to show whole seconds
        // rounded down.
        assertEquals("sleep timed out after 0 s", error.message)
    }
}
