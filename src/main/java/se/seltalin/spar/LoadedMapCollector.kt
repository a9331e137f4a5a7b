/*
 * Adapts a Loaded collector to accept sessions, wrapping each in MainActivity.Loaded.
 */
package se.seltalin.spar

import kotlinx.coroutines.flow.FlowCollector
import se.seltalin.spar.data.Session

internal class LoadedMapCollector(private val collector: FlowCollector<MainActivity.Loaded>) : FlowCollector<Session?> {
    override suspend fun emit(value: Session?) { collector.emit(MainActivity.Loaded(value)) }
}
