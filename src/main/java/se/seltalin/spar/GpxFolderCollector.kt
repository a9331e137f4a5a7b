/*
 * Adapts a String collector to accept settings values, forwarding only each value's gpxFolder.
 */
package se.seltalin.spar

import kotlinx.coroutines.flow.FlowCollector

internal class GpxFolderCollector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) { collector.emit((value as AppSettings.Values).gpxFolder) }
}
