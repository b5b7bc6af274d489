/*
 * The one shared empty song that stands for "no song loaded".
 */
package com.norvitix.puremusic.util

import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.model.Track

object SongUtil {
    private val empty = Song(Track(-1L, "", "", "", "", ""))

    fun emptySong(): Song = empty
}
