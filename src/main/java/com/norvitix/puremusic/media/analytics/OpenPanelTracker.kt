/*
 * Sends events and screen views to an OpenPanel client built from the constructor values, with
 * every custom event tagged with the last screen path. Construction configures the client, sets
 * the profile id, reports app_first_open once (guarded by a persisted settings flag) and then
 * subscribes to the app lifecycle event. trackScreen writes currentPath and trackEvent reads it,
 * so the two calls share that state through @Volatile fields. Lifecycle values emit app_opened or
 * app_closed only when the state changes, and every lifecycle event flushes the client.
 */
package com.norvitix.puremusic.media.analytics

import com.norvitix.lib.kmp.kv.KVSettings
import com.norvitix.lib.kmp.openpanel.NetworkMonitor
import com.norvitix.lib.kmp.openpanel.OpenPanel
import com.norvitix.lib.kmp.openpanel.OpenPanelDeviceInfoProvider
import com.norvitix.lib.kmp.openpanel.OpenPanelOptionsBuilder
import com.norvitix.lib.kmp.openpanel.logger.OpenPanelLogger
import com.norvitix.lib.kmp.openpanel.storage.OpenPanelEventStore
import com.norvitix.puremusic.media.event.EventBus
import com.norvitix.puremusic.media.event.EventListener
import com.norvitix.puremusic.media.util.createOkHttpEngineFactory
import com.norvitix.puremusic.util.Logger
import com.russhwolf.settings.Settings

class OpenPanelTracker(
    private val apiUrl: String,
    private val openPanelClientId: String,
    private val openPanelClientSecret: String?,
    private val userAgent: String,
    private val networkMonitor: NetworkMonitor,
    private val profileId: String,
    private val eventStore: OpenPanelEventStore,
    private val deviceInfoProvider: OpenPanelDeviceInfoProvider?,
    private val automaticTracking: Boolean = true,
    private val origin: String? = null,
): AnalyticsBridge.Tracker, EventListener {

    private val settings: Settings = KVSettings.getSetting("OpenPanelEngine")

    /**
     * Starts as "/", so the first screen view's referrer is "/" unless that screen is the root
     * itself.
     */
    @Volatile
    private var currentPath: String = "/"
    /**
     * Null means no lifecycle value has been seen yet, so the first Boolean always counts as a
     * change.
     */
    @Volatile
    private var lastAppOpenState: Boolean? = null

    private val openPanel = OpenPanel(openPanelClientId) { builder ->
        configureOpenPanel(builder)
    }.apply {
        setProfileId(profileId)
        // settings is declared above openPanel, so it is already initialized when this block runs.
        // The flag is written before tracking, so later constructions skip the event whether or
        // not it was delivered.
        if (!settings.getBoolean(KEY_APP_FIRST_OPEN_REPORTED, false)) {
            settings.putBoolean(KEY_APP_FIRST_OPEN_REPORTED, true)
            track(name = "app_first_open", profileId = profileId)
        }
    }

    init {
        // Runs after openPanel is initialized because of declaration order, so onEvent never sees
        // an unset client.
        EventBus.subscribe("EVENT_APP_LIFECYCLE", this)
    }

    override fun trackEvent(name: String, properties: Map<String, Any?>) {
        // Sized for the caller's entries plus the added path key.
        val eventProperties = LinkedHashMap<String, Any?>(properties.size + 1)
        // Put first, so a caller-supplied "__path" in properties overwrites it.
        eventProperties["__path"] = currentPath
        eventProperties.putAll(properties)
        openPanel.track(
            name = name,
            properties = eventProperties,
            profileId = profileId,
        )
    }

    override fun trackScreen(name: String) {
        // Normalises to one leading slash: "settings" and "//settings" both become "/settings".
        val nextPath = "/" + name.trimStart('/')
        val previousPath = currentPath
        // Null when the same screen is tracked twice in a row, so a repeat carries no
        // self-referrer.
        val referrer = previousPath.takeIf { it != nextPath }
        currentPath = nextPath
        openPanel.screenView(
            path = nextPath,
            title = name,
            referrer = referrer,
            profileId = profileId,
        )
    }

    override fun trackAction(name: String) {
    }

    override fun onEvent(
        key: String,
        value: Any?
    ) {
        if (key == "EVENT_APP_LIFECYCLE") {
            // Non-Boolean values and repeated states are ignored. With automaticTracking false, no
            // events are emitted, but the flush below still runs.
            if (automaticTracking && value is Boolean && value != lastAppOpenState) {
                lastAppOpenState = value
                val eventName = if (value) {
                    "app_opened"
                } else {
                    "app_closed"
                }
                openPanel.track(name = eventName)
            }
            // Runs on every lifecycle event, even when nothing new was tracked.
            openPanel.flush()
        }
    }

    private fun configureOpenPanel(builder: OpenPanelOptionsBuilder) {
        builder.apply {
            setApiUrl(apiUrl)
            setClientSecret(openPanelClientSecret)
            setOrigin(origin)
            setUserAgent(userAgent)
            setDeviceInfoProvider(deviceInfoProvider)
            setHttpClientEngine(createOkHttpEngineFactory(10000L, 10000L, 10000L, true).create())
            setLogger(object : OpenPanelLogger {
                override fun log(
                    severity: OpenPanelLogger.Severity,
                    message: String,
                    throwable: Throwable?
                ) {
                    // A throwable with message "timeout" yields "message (timeout)". A null
                    // throwable or a null message adds nothing.
                    val errorMsg = throwable?.message?.let {
                        " ($it)"
                    }?: ""
                    Logger.log("OpenPanelEngine", message + errorMsg)
                }
            })
            setNetworkMonitor(networkMonitor)
            setEventStore(eventStore)
        }
    }

    companion object {
        private const val KEY_APP_FIRST_OPEN_REPORTED = "app_first_open_reported"
    }
}
