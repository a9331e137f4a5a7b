/*
 * Releases a resource by its kind. AutoCloseable objects are closed directly, and executor
 * services are shut down and then awaited. Any other value, null included, throws
 * IllegalArgumentException.
 */
package se.seltalin.spar

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/** Closes an [AutoCloseable] or shuts down an [ExecutorService]; anything else is rejected. */
internal fun closeResource(o: Any?) {
    when (o) {
        is AutoCloseable -> o.close()
        is ExecutorService -> shutdownExecutor(o)
        else -> throw IllegalArgumentException()
    }
}

private fun shutdownExecutor(ex: ExecutorService) {
    // Shut down and wait until terminated; restore the interrupt flag if interrupted.
    if (ex === ForkJoinPool.commonPool()) return
    // The common pool is left running, and an already terminated executor needs no shutdown.
    if (ex.isTerminated) return
    ex.shutdown()
    var interrupted = false
    while (true) {
        try {
            // Waits in one-day slices, and only the first interrupt escalates to shutdownNow.
            if (ex.awaitTermination(1, TimeUnit.DAYS)) break
        } catch (e: InterruptedException) {
            if (!interrupted) {
                interrupted = true
                ex.shutdownNow()
            }
        }
    }
    if (interrupted) Thread.currentThread().interrupt()
}
