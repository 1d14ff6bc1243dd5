package secrets

import java.net.InetAddress
import java.net.ServerSocket

/**
 * Reserves local ports and leases them out per device serial.
 *
 * A serial that already holds a lease gets the same port back. Otherwise the first
 * reserved port without a lease is granted; when none is free, the oldest lease not
 * renewed within [DEAD_AGE_SECONDS] is taken over. If no such lease exists, no port
 * is granted.
 */
object PortLeases {
    /**
     * Default number of ports reserve() tries to bind.
     */
    private const val POOL_SIZE = 12
    /**
     * Compared in nanoseconds: 60 * 1_000_000_000 = 60_000_000_000 ns without renewal.
     */
    private const val DEAD_AGE_SECONDS = 60L

    /**
     * lastSeenNs comes from System.nanoTime, so it is only comparable with other values from the
     * same JVM.
     */
    private data class Lease(val serial: String, val lastSeenNs: Long)

    /**
     * Finds up to [count] free ports by binding throwaway [ServerSocket]s on 127.0.0.1.
     * All sockets are closed before the method returns; only the port numbers are kept.
     * Sockets that fail to bind are skipped.
     */
    fun reserve(count: Int = POOL_SIZE): List<Int> {
        /**
         * All sockets stay bound until every one is open, so one call can't report the same port
         * twice.
         */
        val sockets = ArrayList<ServerSocket?>(count)
        repeat(count) {
            sockets.add(runCatching {
                // Port 0 lets the OS pick a free port; the backlog is 1.
                ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
            }.getOrNull())
        }
        /**
         * Each socket is closed here, so another process may claim a port before it is leased.
         */
        return sockets.filterNotNull().map { ss -> ss.use { it.localPort } }
    }

    private var reservedPorts: List<Int> = emptyList()
    /**
     * Keyed by port. A serial holds at most one port, because acquireLease returns an existing
     * lease first.
     */
    private val leases = HashMap<Int, Lease>()

    /** Registers the pool of reserved ports and drops all leases. */
    @Synchronized
    fun setReserved(list: List<Int>) {
        // Copied so that later changes to the caller's list don't alter the pool.
        reservedPorts = list.toList()
        leases.clear()
    }

    /** Clears all reserved ports and leases. */
    @Synchronized
    fun clearReserved() {
        setReserved(emptyList())
    }

    /**
     * Acquires (or re-acquires) the lease for the given device [serial], stamping it
     * with [nowNs].
     *
     * If [serial] already holds a lease, that port is returned. Otherwise the first
     * free port from [reservedPorts] is granted. If the pool is exhausted, the oldest
     * lease whose [Lease.lastSeenNs] is older than [DEAD_AGE_SECONDS] is reclaimed;
     * null is returned if there is none.
     */
    @Synchronized
    fun acquireLease(serial: String, nowNs: Long = System.nanoTime()): Int? {
        // Re-attach: if this serial already holds a port, refresh its lease and return it.
        leases.entries.firstOrNull { it.value.serial == serial }?.key?.let {
            // Refreshing the stamp keeps this port from being reclaimed as stale.
            leases[it] = Lease(serial, nowNs)
            return it
        }

        // Free slot available?
        val free = reservedPorts.firstOrNull { it !in leases.keys }
        // Free ports are granted in pool order.
        if (free != null) {
            leases[free] = Lease(serial, nowNs)
            return free
        }

        // Pool exhausted — reclaim the oldest lease that wasn't renewed within DEAD_AGE_SECONDS.
        val stale = leases.entries
            .filter { (nowNs - it.value.lastSeenNs) > DEAD_AGE_SECONDS * 1_000_000_000L }
            .minByOrNull { it.value.lastSeenNs }
        if (stale != null) {
            // Overwrites the old holder, whose next acquire gets a different port or null.
            leases[stale.key] = Lease(serial, nowNs)
            return stale.key
        }

        return null
    }

    /** Stamps the [serial]'s lease as active; does nothing if it holds none. */
    @Synchronized
    fun renewLease(serial: String, nowNs: Long = System.nanoTime()) {
        // A serial with no lease is ignored; renewing never grants a port.
        val key = leases.entries.firstOrNull { it.value.serial == serial }?.key ?: return
        leases[key] = Lease(serial, nowNs)
    }

    /** Returns the serial holding [port], or null if it has no lease. */
    @Synchronized
    fun serialOf(port: Int): String? = leases[port]?.serial

    /** Returns whether [port] is in the registered reserved pool. */
    @Synchronized
    fun isReserved(port: Int): Boolean = port in reservedPorts
}
