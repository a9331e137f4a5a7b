/*
 * Adapts a String collector to accept settings values, forwarding only each value's gpxFolder.
 */
package se.seltalin.spar

import kotlinx.coroutines.flow.FlowCollector

internal class GpxFolderCollector(private val collector: FlowCollector<String?>) : FlowCollector<AppSettings.Values> {
    override suspend fun emit(value: AppSettings.Values) { collector.emit(value.gpxFolder) }
}
