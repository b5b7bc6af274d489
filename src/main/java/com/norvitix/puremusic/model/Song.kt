/*
 * A song in the queue and its track: id, tags, source path, cover and duration in ms. Tags and
 * duration are filled in when the engine reads them from the source.
 */
package com.norvitix.puremusic.model

class Song(private val track: Track) {
    fun track(): Track = track
}

class Track(
    val id: Long,
    var title: String,
    var artist: String,
    var album: String,
    val path: String,
    var cover: String,
    private var duration: Long = 0L
) {
    fun duration(): Long = duration

    fun setDuration(duration: Long) {
        this.duration = duration
    }
}
