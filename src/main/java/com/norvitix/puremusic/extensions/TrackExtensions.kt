/*
 * The media id under which a track is loaded into the engine, and which the engine hands back
 * with its media events.
 */
package com.norvitix.puremusic.extensions

import com.norvitix.puremusic.model.Track

fun mediaId(track: Track): String = "track-${track.id}"
