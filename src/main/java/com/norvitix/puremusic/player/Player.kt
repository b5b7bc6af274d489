/*
 * The player contract MpvPlayer2 implements and MultiPlayer drives: loading, transport, position
 * queries and the listeners through which a player reports preparation, info, errors, completion
 * and metadata.
 */
package com.norvitix.puremusic.player

/**
 * Declares a player that loads a source by URL and prepares it, controls transport with seeks in
 * milliseconds, and reports its duration and positions as Long. Its events go to listeners set one
 * per kind, and every setter accepts null.
 */
interface Player {
    fun setSource(url: String)
    fun prepare()
    fun start()
    fun pause()
    fun seekTo(msec: Int)
    fun release()
    fun getDuration(): Long
    fun getCurrentPosition(): Long
    fun getEstimatedPosition(): Long
    fun setVolume(left: Float, right: Float)
    fun setSpeed(speed: Float)
    fun setOnPreparedListener(listener: OnPreparedListener?)
    fun setInfoListener(listener: InfoListener?)
    fun setErrorListener(listener: ErrorListener?)
    fun setCompletionListener(listener: CompletionListener?)
    fun setMetadataListener(listener: MetadataListener?)

    fun interface OnPreparedListener {
        fun onPrepared(mp: Player)
    }

    fun interface InfoListener {
        fun onInfo(mp: Player, what: Int, extra: Int): Boolean
    }

    fun interface ErrorListener {
        fun onError(mp: Player, what: Int, extra: Int): Boolean
    }

    fun interface CompletionListener {
        fun onCompletion(mp: Player)
    }

    fun interface MetadataListener {
        /**
         * Both the map and each of its values may be null.
         */
        fun onMetadata(metadata: Map<String, String?>?)
    }

    /**
     * OnEventListener, OnSeekListener and OnTrackListener declare no members.
     */
    interface OnEventListener

    interface OnSeekListener

    interface OnTrackListener

    object ErrorCodes {
        fun unknown(): Int = 1
    }
}
