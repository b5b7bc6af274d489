/*
 * App settings read from KVSettings: the replay-gain mode (0 off, 1 track, 2 album).
 */
package com.norvitix.puremusic.media.settings

import com.norvitix.lib.kmp.kv.KVSettings

object AppConfig {
    private val settings = KVSettings.getSetting("AppConfig")

    fun replayGainMode(): Int = settings.getInt("replay_gain_mode", 0)
}
