/*
 * Maps a flow of sessions to a flow of MainActivity.Loaded by collecting the source through
 * LoadedMapCollector, and each collection collects the source again.
 */
package se.seltalin.spar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.seltalin.spar.data.Session

internal class LoadedMapFlow(private val source: Flow<Session?>) : Flow<MainActivity.Loaded> {
    override suspend fun collect(collector: FlowCollector<MainActivity.Loaded>) {
        source.collect(LoadedMapCollector(collector))
    }
}
