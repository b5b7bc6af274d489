/*
 * Builds a client identifier on first request and keeps it in a key-value store, so later calls
 * return the same stored string.
 */
package com.norvitix.puremusic.util

import com.norvitix.lib.kmp.kv.KVSettings
import com.russhwolf.settings.Settings
import io.ktor.utils.io.core.toByteArray
import kotlin.time.Clock
import kotlin.uuid.Uuid

@OptIn(kotlin.time.ExperimentalTime::class, kotlin.uuid.ExperimentalUuidApi::class)
object ClientIdManager {

    private val settings: Settings = KVSettings.getSetting("ClientId")

    fun getClientId(): String {
        var id = settings.getStringOrNull("id")
        // An empty stored string counts as missing and gets replaced.
        if (id.isNullOrEmpty()) {
            // Generated once from the current time and a UUIDv7, then persisted
            id = "${Clock.System.now().toEpochMilliseconds()}-${Uuid.generateV7()}"
            val bytes = id.toByteArray()
            // The encoded form, not the raw time-and-UUID text, is stored and returned.
            id = ByteEncoder.bytesToString(bytes)
            settings.putString("id", id)
        }
        return id
    }
}
