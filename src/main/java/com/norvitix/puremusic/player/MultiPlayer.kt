/*
 * Adapts an mpv-based player to the app's PlaybackEngine interface and keeps one live player at a
 * time. Each new source tears down the previous player and its equalizer subscription, builds a
 * fresh MpvPlayer, registers this object as its info, error and completion listener, and prepares
 * it asynchronously. When preparation finishes, a callback seeks to the start position and, for
 * setDataSource only, starts playback. Player events become buffering, media, error and completion
 * calls on the registered PlayerListener. mPlaying and mPrepared record state for the engine's
 * queries.
 */
package com.norvitix.puremusic.player

import com.arkivanov.decompose.Cancellation
import com.norvitix.puremusic.media.playback.PlaybackEngine
import com.norvitix.puremusic.media.playback.PlaybackMetadata
import com.norvitix.puremusic.media.settings.AppConfig
import com.norvitix.puremusic.media.settings.EqualizerState
import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.util.Logger
import com.norvitix.puremusic.util.MetadataUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * playbackSpeed and volume are kept here so they can be applied again to every new player after
 * setup.
 */
class MultiPlayer(
    private var playbackSpeed: Float,
    private var volume: Float
) : PlaybackEngine, Player.InfoListener, Player.ErrorListener, Player.CompletionListener {

    private var mPlaying = false
    /**
     * Gates duration, position and metadata conversion; cleared on each new source and on error,
     * completion and release.
     */
    private var mPrepared = false
    private var mPlayer: Player? = null
    var mOnTrackPlayListener: PlaybackEngine.PlayerListener? = null
        private set
    /**
     * Equalizer subscription bound to the current player, cancelled together with it in
     * releasePlayer.
     */
    private var mOnEqualizerChange: Cancellation? = null

    private val mMetadataHelper = MetadataHelper()
    private var mCurrentSource: SourceInfo? = null

    override fun setListenerValue(value: PlaybackEngine.PlayerListener?) {
        this.mOnTrackPlayListener = value
    }

    override fun isPrepared(): Boolean = mPrepared

    override fun isPlaying(): Boolean = mPlaying

    override fun setDataSource(
        song: Song, path: String, suffix: String, mediaId: String, startPosition: Int, id: String?
    ) {
        mCurrentSource = SourceInfo(suffix, path, mediaId)
        // Marks playback as wanted at once, so isPlaying is true while the source is still
        // preparing.
        mPlaying = true
        setDataSource(path, suffix, mediaId) { success: Boolean, e: Exception? ->
            if (success) {
                if (startPosition > 0) {
                    seekTo(startPosition)
                }
                start()
            }
        }
    }

    override fun setNextDataSource(
        song: Song, path: String, suffix: String, mediaId: String, startPosition: Int, id: String?
    ) {
        mCurrentSource = SourceInfo(suffix, path, mediaId)
        // Unlike setDataSource, this replaces the current player at once but only loads and
        // positions the source; start must be called later.
        mPlaying = false
        setDataSource(path, suffix, mediaId) { success: Boolean, e: Exception? ->
            if (success) {
                if (startPosition > 0) {
                    seekTo(startPosition)
                }
            }
        }
    }

    private fun setDataSource(
        path: String, suffix: String, mediaId: String,
        callback: ((success: Boolean, e: Exception?) -> Unit)?
    ) {
        mPrepared = false
        val extension = suffix.lowercase()

        // The old player is released before the new one is created, so at most one player and one
        // equalizer subscription exist.
        releasePlayer()
        val next = createPlayer()
        mPlayer = next
        mOnEqualizerChange = EqualizerState.settings().subscribe {
            // The subscription may fire after this player has been replaced or released; the
            // identity check drops those updates.
            if (mPlayer === next) {
                next.setEqualizer(it)
            }
        }

        val success = try {
            // Set before setup so the block below applies speed and volume; from here, duration
            // and position queries reach the player before its prepared callback runs.
            mPrepared = true
            setupPlayer(next, path, mediaId, extension) {
                callback?.invoke(true, null)
            }
            true
        } catch (e: Exception) {
            Logger.error("setDataSourceInner error", "MultiPlayer", e)
            // A setup failure is reported to the caller and then routed through onError with code
            // 1001, which releases the player and reports -4005 to the listener.
            callback?.invoke(false, e)
            onError(next, 1001, -1)
            false
        }

        // Skipped when onError has already released this player or a newer source has replaced it.
        if (success && mPlayer === next) {
            if (mPrepared) {
                next.setSpeed(playbackSpeed)
                // The stored volume is clamped here, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0;
                // setVolume passes its value on unclamped.
                val coercedVolume = volume.coerceIn(0f, 1f)
                next.setVolume(coercedVolume, coercedVolume)
            }
        }
    }

    private fun createPlayer(): MpvPlayer {
        val mpv = MpvPlayer.create(AppConfig.replayGainMode())
        if (EqualizerState.settings().value.isEnabled()) {
            mpv.setEqualizer(EqualizerState.settings().value)
        }
        return mpv
    }

    private fun releasePlayer() {
        mOnEqualizerChange?.cancel()
        mOnEqualizerChange = null
        mPlayer?.release()
        mPlayer = null
    }

    override fun onInfo(mp: Player, what: Int, extra: Int): Boolean {
        when (what) {
            // 开始缓冲
            701 -> {
                mOnTrackPlayListener?.onBufferingChanged(true)
            }

            // 缓冲结束
            702 -> {
                mOnTrackPlayListener?.onBufferingChanged(false)
            }
        }
        Logger.log("MultiPlayer", "on info $what -1")
        // Returns true for every code, including codes that are only logged.
        return true
    }

    override fun start(): Boolean {
        mPlaying = true
        return try {
            mPlayer?.start()
            true
        } catch (e: IllegalStateException) {
            Logger.error("start error", "MultiPlayer", e)
            false
        }
    }

    override fun release() {
        mPlaying = false
        try {
            releasePlayer()
        } catch (e: Exception) {
            Logger.error("release error", "MultiPlayer", e)
        }
        // Cleared again here because releasePlayer may throw before it nulls mPlayer.
        mPlayer = null
        mPrepared = false
    }

    override fun pause(): Boolean {
        mPlaying = false
        // Buffering is reported as ended on every pause, whatever state the player is in.
        mOnTrackPlayListener?.onBufferingChanged(false)
        try {
            mPlayer?.pause()
            return true
        } catch (e: IllegalStateException) {
            Logger.error("pause error", "MultiPlayer", e)
        }
        return false
    }

    /**
     * Each query returns -1 when not prepared, when there is no player, or on
     * IllegalStateException; otherwise the Long value is truncated to Int.
     */
    override fun duration(): Int {
        if (mPrepared) {
            try {
                return mPlayer?.getDuration()?.toInt() ?: -1
            } catch (e: IllegalStateException) {
                Logger.error("duration error", "MultiPlayer", e)
            }
        }
        return -1
    }

    override fun position(): Int {
        if (mPrepared) {
            try {
                return mPlayer?.getEstimatedPosition()?.toInt() ?: -1
            } catch (e: IllegalStateException) {
                Logger.error("position error", "MultiPlayer", e)
            }
        }
        return -1
    }

    override fun currentPosition(): Int {
        if (mPrepared) {
            try {
                return mPlayer?.getCurrentPosition()?.toInt() ?: -1
            } catch (e: IllegalStateException) {
                Logger.error("position error", "MultiPlayer", e)
            }
        }
        return -1
    }

    /**
     * Returns the requested position rather than one read from the player, even when there is no
     * player; returns -1 only on IllegalStateException.
     */
    override fun seekTo(position: Int): Int {
        return try {
            mPlayer?.seekTo(position)
            position
        } catch (e: IllegalStateException) {
            Logger.error("seek error", "MultiPlayer", e)
            -1
        }
    }

    override fun onError(mp: Player, what: Int, extra: Int): Boolean {
        // State is reset and the player released before the listener hears of the error, and false
        // is returned.
        mPrepared = false
        mPlaying = false
        releasePlayer()
        notifyError(what, extra)
        return false
    }

    // 将播放器错误码转换为播放错误码
    private fun notifyError(what: Int, extra: Int) {
        // For example, 1003 gives onError(-4000, extra), while an unknown code such as 42 gives
        // onError(-4005, 42), passing the original code in place of extra.
        when (what) {
            1000 -> {
                mOnTrackPlayListener?.onError(-4002, extra)
            }
            1001 -> {
                mOnTrackPlayListener?.onError(-4005, extra)
            }
            1002 -> {
                mOnTrackPlayListener?.onError(-4004, extra)
            }
            1003 -> {
                mOnTrackPlayListener?.onError(-4000, extra)
            }
            1004 -> {
                mOnTrackPlayListener?.onError(-4001, extra)
            }
            else -> {
                mOnTrackPlayListener?.onError(-4005, what)
            }
        }
    }

    override fun onCompletion(mp: Player) {
        // The player is dropped on completion; mPlaying is left unchanged.
        mPrepared = false
        releasePlayer()
        mOnTrackPlayListener?.onCompletion()
    }

    override fun setSpeed(speed: Float) {
        this.playbackSpeed = speed
        mPlayer?.setSpeed(speed)
    }

    override fun getSpeed(): Float {
        return playbackSpeed
    }

    override fun setVolume(volume: Float) {
        this.volume = volume
        mPlayer?.setVolume(volume, volume)
    }

    private fun buildMetadata(metadata: Any): PlaybackMetadata? {
        return convertMetadata(metadata, 2)
    }

    private fun convertMetadata(data: Any?, type: Int): PlaybackMetadata? {
        // Returns null unless prepared and given type 2 with a Map; only String-to-String entries
        // become text fields, artwork is read separately as a ByteArray, and any exception yields
        // null.
        if (!mPrepared) {
            return null
        }
        try {
            if (type == 2 && data is Map<*, *>) {
                val map = buildMap<String, String> {
                    data.forEach { (key, value) ->
                        if (key is String && value is String) {
                            put(key, value)
                        }
                    }
                }
                val artworkData = data["artwork"] as? ByteArray
                return PlaybackMetadata(MetadataUtils.parseMetadata(map, artworkData), duration().toLong())
            }
        } catch (e: Exception) {
        }
        return null
    }

    private fun setupPlayer(player: Player, path: String, id: String, extension: String, callback: () -> Unit) {
        // Listeners are attached after setSource and before prepare, so every event of
        // this preparation reaches this object.
        player.setSource(path)
        player.setOnPreparedListener {
            // On prepare, buffering ends first, then the caller's callback seeks or starts, then
            // onMediaEvent is sent.
            mOnTrackPlayListener?.onBufferingChanged(false)
            callback.invoke()
            mOnTrackPlayListener?.onMediaEvent(id, null, 2, extension)
        }
        player.setMetadataListener {
            val data: PlaybackMetadata? = if (it != null) {
                buildMetadata(it)
            } else {
                // A null payload still yields metadata carrying only the current duration, which
                // is -1 when not prepared.
                PlaybackMetadata(null, duration().toLong())
            }
            mOnTrackPlayListener?.onMediaEvent(id, data, 2, extension)
        }
        player.setInfoListener(this)
        player.setErrorListener(this)
        // Posted to the main dispatcher rather than called inline, so the listener receives it on
        // the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            mOnTrackPlayListener?.onBufferingChanged(true)
        }
        player.setCompletionListener(this)
        // 异步准备
        player.prepare()
    }

    class SourceInfo(private val suffix: String, private val url: String, private val tag: String)
}
