/*
 * Common contract for fix providers, so callers can swap FusedSource and GpsSource behind one
 * register call.
 */
package se.seltalin.spar.location

import java.util.concurrent.Executor

const val TAG = "Spar.Location"

/**
 * A provider of fixes, delivered on `executor` at the requested interval.
 */
fun interface LocationSource {
    /**
     * The returned closer is the caller's only unregister handle.
     * Registration requires the location permission; callers check it.
     */
    fun register(intervalMs: Long, executor: Executor, onFix: (Fix) -> Unit): AutoCloseable
}
