/*
 * Stand-in for the maker's OpenPanel client options: the nine settings that OpenPanelTracker gives
 * the replacement client.
 */
package com.norvitix.lib.kmp.openpanel

import com.norvitix.lib.kmp.openpanel.logger.OpenPanelLogger
import com.norvitix.lib.kmp.openpanel.storage.OpenPanelEventStore
import io.ktor.client.engine.HttpClientEngine

class OpenPanelOptionsBuilder {
    /**
     * Kept apart from the setters so that a caller's own names are not shadowed in its builder block.
     */
    internal val options = Options()

    fun setApiUrl(value: String) { options.apiUrl = value }
    fun setClientSecret(value: String?) { options.clientSecret = value }
    fun setOrigin(value: String?) { options.origin = value }
    fun setUserAgent(value: String?) { options.userAgent = value }
    fun setDeviceInfoProvider(value: OpenPanelDeviceInfoProvider?) { options.deviceInfoProvider = value }
    fun setHttpClientEngine(value: HttpClientEngine) { options.engine = value }
    fun setLogger(value: OpenPanelLogger?) { options.logger = value }
    fun setNetworkMonitor(value: NetworkMonitor?) { options.networkMonitor = value }
    fun setEventStore(value: OpenPanelEventStore) { options.eventStore = value }

    internal class Options {
        var apiUrl = ""
        var clientSecret: String? = null
        var origin: String? = null
        var userAgent: String? = null
        var deviceInfoProvider: OpenPanelDeviceInfoProvider? = null
        var engine: HttpClientEngine? = null
        var logger: OpenPanelLogger? = null
        var networkMonitor: NetworkMonitor? = null
        var eventStore = OpenPanelEventStore()
    }
}
