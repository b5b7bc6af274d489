/*
 * Turns mpv's tag map, whose keys come in any case, and the artwork into one MediaMetadata.
 */
package com.norvitix.puremusic.util

class MediaMetadata(val title: String?, val artist: String?, val album: String?, val artwork: ByteArray?)

object MetadataUtils {
    fun parseMetadata(tags: Map<String, String>, artwork: ByteArray?): MediaMetadata {
        val byKey = tags.mapKeys { it.key.lowercase() }
        return MediaMetadata(byKey["title"], byKey["artist"], byKey["album"], artwork)
    }
}
