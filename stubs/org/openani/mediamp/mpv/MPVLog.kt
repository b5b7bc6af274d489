/*
 * Stand-in for the mediamp mpv binding's log routing: one process-wide handler receives mpv's log
 * messages as MPVLogMessage(prefix, level, line).
 */
package org.openani.mediamp.mpv

object MPVLog {
    @Volatile
    private var current: MPVLogHandler? = null

    fun setHandler(handler: MPVLogHandler?) {
        current = handler
    }

    internal fun handler(): MPVLogHandler? = current
}

fun interface MPVLogHandler {
    fun onLog(message: MPVLogMessage)
}

data class MPVLogMessage(val prefix: String, val level: String, val line: String)
