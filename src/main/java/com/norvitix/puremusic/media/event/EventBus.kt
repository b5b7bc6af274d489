/*
 * A process-wide event bus: listeners subscribe to a key, and post calls each listener of that key
 * with the posted value, on the poster's thread.
 */
package com.norvitix.puremusic.media.event

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

fun interface EventListener {
    fun onEvent(key: String, value: Any?)
}

object EventBus {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<EventListener>>()

    fun subscribe(key: String, listener: EventListener) {
        listeners.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(listener)
    }

    fun unsubscribe(key: String, listener: EventListener) {
        listeners[key]?.remove(listener)
    }

    fun post(key: String, value: Any?) {
        listeners[key]?.forEach { it.onEvent(key, value) }
    }
}
