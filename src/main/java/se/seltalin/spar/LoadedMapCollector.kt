/*
 * Adapts a Loaded collector to accept raw values, casting each to Session? and wrapping it in
 * MainActivity.Loaded.
 */
package se.seltalin.spar

import kotlinx.coroutines.flow.FlowCollector
import se.seltalin.spar.data.Session

internal class LoadedMapCollector<T>(private val collector: FlowCollector<MainActivity.Loaded>) : FlowCollector<T> {
    override suspend fun emit(value: T) { collector.emit(MainActivity.Loaded(value as Session?)) }
}
