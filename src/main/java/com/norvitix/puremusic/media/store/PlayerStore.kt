/*
 * The player's queue: its songs, the index of the current one, and the volume.
 */
package com.norvitix.puremusic.media.store

import com.norvitix.puremusic.model.Song

class PlayerStore(val songs: List<Song>) {
    var index = 0
    var volume = 1f

    fun currentSong(): Song? = songs.getOrNull(index)
}
