package secrets

import java.io.File
import java.util.Base64

/**
 * Stores the secret key in the Secret Service keyring through the `secret-tool` command.
 */
internal class SecretServiceStore(
    private val appName: String,
    private val account: String,
    private val runner: Opener = DefaultCommandRunner,
    private val toolFinder: () -> String? = { findTool() }
) : Attachment {
    override val name: String = "secret-service"

    override fun getData(): ByteArray? {
        val result = run(runner, "Secret Service lookup", listOf(requireTool(), "lookup", "service", appName, "account", account))
        return when {
            // Output is trimmed before decoding; input that is not Base64 throws and is treated as
            // a store failure.
            result.exitCode == 0 && result.output.isNotBlank() -> Base64.getDecoder().decode(result.output.trim())
            // Since && binds tighter than ||, this means exit 0 with blank output, or exit 1 with
            // empty stderr.
            result.exitCode == 0 || result.exitCode == 1 && result.errorOutput.isBlank() -> null
            else -> throw SecretException("Secret Service lookup failed (exit ${result.exitCode}: ${firstNonBlankLine(result)})")
        }
    }

    override fun setData(data: ByteArray) {
        // Refuse to store over an existing item that couldn't be read.
        ensureNoExistingItem()
        val args = listOf(requireTool(), "store", "--label=$appName secrets key", "service", appName, "account", account)
        // The key is passed Base64-encoded in a separate parameter, outside the argument list.
        val result = run(runner, "Secret Service store", args, Base64.getEncoder().encodeToString(data))
        if (result.exitCode != 0) {
            throw SecretException("Secret Service store failed (exit ${result.exitCode}: ${firstNonBlankLine(result)})")
        }
    }

    /**
     * Checks that the keyring holds no item for this service and account. `secret-tool search`
     * exits 0 whenever its query succeeds and prints what matched, so only exit 0 with no output
     * counts as proof that none exists; anything else throws.
     */
    private fun ensureNoExistingItem() {
        val result = run(runner, "Secret Service search", listOf(requireTool(), "search", "--all", "--unlock", "service", appName, "account", account))
        when {
            result.exitCode == 0 && result.output.isBlank() && result.errorOutput.isBlank() -> return
            result.exitCode != 0 -> throw SecretException("Secret Service search failed (exit ${result.exitCode}: ${firstNonBlankLine(result)})")
            else -> throw SecretException("the keyring already has a secrets key item, which couldn't be read")
        }
    }

    // The tool is looked up on every call; when it is absent, each call throws SecretException.
    private fun requireTool(): String = toolFinder() ?: throw SecretException("secret-tool not found")

    companion object {
        // Only these fixed paths are checked; PATH is not searched.
        private fun findTool(): String? = listOf(
            "/usr/bin/secret-tool",
            "/usr/local/bin/secret-tool",
            "/bin/secret-tool"
        ).firstOrNull { File(it).canExecute() }
    }
}
