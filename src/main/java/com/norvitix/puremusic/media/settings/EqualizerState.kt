/*
 * The equalizer's live settings as a Decompose value: MultiPlayer subscribes to it, and a caller
 * changes the equalizer by setting its value. Each band with a gain becomes one ffmpeg equalizer
 * filter in the chain MpvPlayer applies.
 */
package com.norvitix.puremusic.media.settings

import com.arkivanov.decompose.value.MutableValue

object EqualizerState {
    private val settings = MutableValue(EqualizerSettings())

    fun settings(): MutableValue<EqualizerSettings> = settings

    /**
     * bands maps a centre frequency in Hz to its gain in dB.
     */
    data class EqualizerSettings(val enabled: Boolean = false, val bands: Map<Int, Float> = emptyMap()) {
        fun isEnabled(): Boolean = enabled

        fun filterChain(): String {
            if (!enabled) return ""
            return bands.filterValues { it != 0f }.entries.joinToString(",") { (hz, gain) ->
                "equalizer=f=$hz:t=o:w=1:g=$gain"
            }
        }
    }
}
