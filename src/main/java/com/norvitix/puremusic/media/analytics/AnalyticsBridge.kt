/*
 * Forwards analytics calls to one swappable Tracker held by a process-wide singleton. While no
 * tracker is set, such as before setTracker runs or after setTracker(null), every call is silently
 * dropped.
 */
package com.norvitix.puremusic.media.analytics

object AnalyticsBridge {
    private var tracker: Tracker? = null

    fun setTracker(tracker: Tracker?) {
        this.tracker = tracker
    }

    fun trackEvent(name: String, properties: Map<String, Any?>) {
        tracker?.trackEvent(name, properties)
    }

    fun trackScreen(name: String) {
        tracker?.trackScreen(name)
    }

    fun trackAction(name: String) {
        tracker?.trackAction(name)
    }

    interface Tracker {
        fun trackEvent(name: String, properties: Map<String, Any?>)
        fun trackScreen(name: String)
        fun trackAction(name: String)
    }
}
