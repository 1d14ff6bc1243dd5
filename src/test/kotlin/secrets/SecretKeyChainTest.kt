/*
 * Tests SecretKeyChain with in-memory stores: MemoryStore counts reads and can be set to throw,
 * and chainOf builds a chain that finds stores by name. The chain tries stores in order and skips
 * one that throws or holds a key of the wrong length. It creates and saves a 32-byte key in the
 * first usable store and remembers which store is active.
 */
package secrets

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame

/** A key store held in memory; [failure] makes every read throw. */
internal class MemoryStore(
    override val name: String,
    var key: ByteArray? = null,
    override val isEnabled: Boolean = true,
    private val failure: Exception? = null,
) : Attachment {
    /**
     * Counts getData calls, including ones that throw, so tests can see a store was not asked
     * twice.
     */
    var reads = 0

    override fun getData(): ByteArray? {
        reads++
        failure?.let { throw it }
        return key
    }

    override fun setData(data: ByteArray) {
        key = data
    }
}

internal fun chainOf(vararg stores: Attachment) =
    SecretKeyChain(stores.toList()) { name -> stores.firstOrNull { it.name == name } }

class SecretKeyChainTest {
    @Test
    fun `a throwing store falls back to the next, which creates and keeps the key`() {
        val locked = MemoryStore("keyring", failure = SecretException("locked"))
        val file = MemoryStore("file")
        val keys = chainOf(locked, file)

        val (name, key) = keys.firstAvailableKey()!!
        assertEquals("file", name)
        assertEquals(32, key.size)
        assertContentEquals(key, file.key)
        assertEquals("file", keys.activeStoreName())
        // The failed store is not asked again, and the kept key is reused.
        assertContentEquals(key, keys.firstAvailableKey()!!.second)
        assertEquals(1, locked.reads)
        assertEquals(1, file.reads)
    }

    @Test
    fun `a null answer is Missing only from an enabled store`() {
        assertSame(SecretLookup.Missing, chainOf(MemoryStore("file")).resolveKey("file"))
        val disabled = MemoryStore("keyring", isEnabled = false)
        assertSame(SecretLookup.Unavailable, chainOf(disabled).resolveKey("keyring"))
        assertSame(SecretLookup.Unavailable, chainOf(disabled).resolveKey("unknown"))
    }

    @Test
    fun `a key of the wrong length is refused`() {
        val short = MemoryStore("keyring", ByteArray(16))
        val file = MemoryStore("file", ByteArray(32) { 7 })
        // The 16-byte key is refused as Unavailable even though the store answered.
        assertSame(SecretLookup.Unavailable, chainOf(short, file).resolveKey("keyring"))
        assertEquals("file", chainOf(short, file).firstAvailableKey()!!.first)
        assertIs<SecretLookup.Present>(chainOf(short, file).resolveKey("file"))
    }
}
