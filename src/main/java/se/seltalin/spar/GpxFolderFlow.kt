/*
 * Narrows a settings flow to a flow of its gpxFolder strings by collecting the source through
 * GpxFolderCollector.
 */
package se.seltalin.spar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GpxFolderFlow(private val source: Flow<AppSettings.Values>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(GpxFolderCollector(collector))
    }
}
