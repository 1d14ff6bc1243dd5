package ge.devtool.app.storage

import secrets.SecretBackends
import secrets.SecretFileStore
import secrets.SecretKeyChain

/**
 * Thin holder that wires [SecretFileStore] to the app data directory, with a
 * [SecretKeyChain] named after the current flavor's scenario. Both stores are
 * lazy, so each is created at most once.
 */
object SecretStore {
    /**
     * The file store, and through it the key chain, is created on first access, not when the
     * object loads.
     */
    private val secretStore: SecretFileStore by lazy { createSecretStore() }

    fun get(key: String): String? = secretStore.getEntry(key)

    fun set(
        key: String,
        value: String,
    ) {
        secretStore.putEntry(key, value)
    }

    fun delete(key: String) {
        secretStore.removeEntry(key)
    }

    val storeId: String get() = secretStore.activeKeyName()
    val isEncrypted: Boolean get() = secretStore.exists()
    fun isAvailable(): Boolean = secretStore.isAvailable()

    private val keyStore: SecretKeyChain by lazy { createKeyStore() }

    /**
     * Computed once when the object initializes, so a later flavor change is never seen.
     */
    private val scenarioName = scenarioLabel(AppFlavor.isDev)

    private fun createKeyStore(): SecretKeyChain =
        SecretBackends.createKeyChain(
            AppPaths.dataDir,
            scenarioName,
        )

    private fun createSecretStore(): SecretFileStore =
        SecretFileStore(
            AppPaths.dataDir.resolve("secrets.json"),
            keyStore,
            SecretBackends.createVault(AppPaths.dataDir),
        )

    /**
     * The two flavors pass different names to the key chain, keeping their entries apart.
     */
    fun scenarioLabel(isDev: Boolean): String = if (isDev) "Dev Scenario (Dev)" else "Dev Scenario"
}
