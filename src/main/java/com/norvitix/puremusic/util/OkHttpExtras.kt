/*
 * What a client built without logging gets on top of the shared one: no call event listener.
 */
package com.norvitix.puremusic.util

import okhttp3.EventListener
import okhttp3.OkHttpClient

object OkHttpExtras {
    fun install(builder: OkHttpClient.Builder) {
        builder.eventListener(EventListener.NONE)
    }
}
