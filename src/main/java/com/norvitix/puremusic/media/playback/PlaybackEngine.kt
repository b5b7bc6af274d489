/*
 * The app's playback engine contract, which MultiPlayer implements and PlayerDelegate passes on:
 * loading a song's source, transport, position queries, and the PlayerListener that hears of
 * buffering, media events, errors and completion. PlaybackMetadata carries a source's tags with
 * its duration.
 */
package com.norvitix.puremusic.media.playback

import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.util.MediaMetadata

interface PlaybackEngine {
    fun setListenerValue(value: PlayerListener?)
    fun isPrepared(): Boolean
    fun isPlaying(): Boolean
    fun setDataSource(song: Song, path: String, suffix: String, mediaId: String, startPosition: Int, id: String?)
    fun setNextDataSource(song: Song, path: String, suffix: String, mediaId: String, startPosition: Int, id: String?)
    fun start(): Boolean
    fun pause(): Boolean
    fun release()
    fun duration(): Int
    fun position(): Int
    fun currentPosition(): Int
    fun seekTo(position: Int): Int
    fun setSpeed(speed: Float)
    fun getSpeed(): Float
    fun setVolume(volume: Float)

    interface PlayerListener {
        fun onBufferingChanged(buffering: Boolean)
        fun onMediaEvent(id: String, metadata: PlaybackMetadata?, code: Int, extra: String)
        fun onError(code: Int, extra: Int)
        fun onCompletion()
    }
}

data class PlaybackMetadata(val metadata: MediaMetadata?, val duration: Long)
