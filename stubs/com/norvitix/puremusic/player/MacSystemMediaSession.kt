/*
 * Stand-in for the bridge to macOS's now-playing info and remote commands, a host these machines
 * lack. It keeps the callback and the last now-playing values and prints one line for each update
 * or clear. When the program runs in a terminal, typed lines stand in for the media keys: play,
 * pause, toggle, prev, next, seek <ms>. Without a terminal it never reads standard input.
 */
package com.norvitix.puremusic.player

import com.norvitix.puremusic.model.Song
import kotlin.concurrent.thread

object MacSystemMediaSession {

    interface CommandCallback {
        fun onPlay()
        fun onPause()
        fun onTogglePlayPause()
        fun onPrevious()
        fun onNext()
        fun onSeek(positionMillis: Int)
    }

    data class NowPlaying(val song: Song, val duration: Long, val position: Long, val isPlaying: Boolean, val volume: Float)

    @Volatile
    var callback: CommandCallback? = null
        private set

    @Volatile
    var nowPlaying: NowPlaying? = null
        private set

    private var keys: Thread? = null

    @Synchronized
    fun start(callback: CommandCallback) {
        this.callback = callback
        if (keys == null && System.console() != null) {
            keys = thread(isDaemon = true, name = "media-keys") {
                generateSequence(::readLine).forEach { typed(it.trim()) }
            }
        }
    }

    private fun typed(line: String) {
        val callback = callback ?: return
        when (line.substringBefore(' ')) {
            "play" -> callback.onPlay()
            "pause" -> callback.onPause()
            "toggle" -> callback.onTogglePlayPause()
            "prev" -> callback.onPrevious()
            "next" -> callback.onNext()
            "seek" -> line.substringAfter(' ').trim().toIntOrNull()?.let(callback::onSeek)
        }
    }

    fun update(song: Song, duration: Long, position: Long, isPlaying: Boolean, volume: Float) {
        nowPlaying = NowPlaying(song, duration, position, isPlaying, volume)
        println("now playing: ${song.track().title} ${position}/${duration} ms, " +
                "${if (isPlaying) "playing" else "paused"}, volume $volume")
    }

    fun clear() {
        nowPlaying = null
        println("now playing: cleared")
    }
}
