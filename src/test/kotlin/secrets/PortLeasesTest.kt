/*
 * Walks PortLeases through a two-port pool with an injected nanosecond clock: a serial keeps its
 * port, new serials take ports in pool order, and stale leases are taken over oldest first.
 */
package secrets

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PortLeasesTest {
    private val second = 1_000_000_000L

    @Test
    fun `leases follow serials, pool order and staleness`() {
        PortLeases.setReserved(listOf(5001, 5002))
        assertEquals(5001, PortLeases.acquireLease("emulator-1", nowNs = 0))
        assertEquals(5002, PortLeases.acquireLease("emulator-2", nowNs = 0))
        // Renewing at 10 s makes emulator-1's lease 65 s old at 75 s, younger than emulator-2's 75
        // s, so 5002 is the one handed to pixel.
        assertEquals(5001, PortLeases.acquireLease("emulator-1", nowNs = 10 * second))
        // Every lease is fresh: nothing to give.
        assertNull(PortLeases.acquireLease("pixel", nowNs = 30 * second))
        // Both leases are past a minute old now; the oldest, emulator-2's, is taken over.
        assertEquals(5002, PortLeases.acquireLease("pixel", nowNs = 75 * second))
        assertEquals("pixel", PortLeases.serialOf(5002))
        PortLeases.clearReserved()
    }
}
