/*
 * The queue player: it plays the store's songs one at a time through its PlayerDelegate, behind
 * the isReady() check that subclasses override, and is the delegate's PlayerListener. Media events
 * keep the playing song's tags and duration, completion moves to the next song, and play-state and
 * song changes are posted on the EventBus, from where they reach onEvent.
 */
package com.norvitix.puremusic.media.playback

import com.norvitix.puremusic.extensions.mediaId
import com.norvitix.puremusic.media.event.EventBus
import com.norvitix.puremusic.media.event.EventListener
import com.norvitix.puremusic.media.store.PlayerStore
import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.util.Logger
import com.norvitix.puremusic.util.SongUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

open class BasePlayer(
    private val delegate: PlayerDelegate,
    private val store: PlayerStore,
    private val config: PlayerConfig
) : PlaybackEngine.PlayerListener {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val events = EventListener { key, _ -> onEvent(key) }

    /**
     * Playing and prepared as last posted, so only a change is posted.
     */
    private var playState: Pair<Boolean, Boolean>? = null

    init {
        delegate.setListenerValue(this)
        EventBus.subscribe(EVENT_PLAY_STATE_CHANGED, events)
        EventBus.subscribe(EVENT_PLAYING_META_CHANGED, events)
    }

    open fun getHost(): String = "localhost"

    open suspend fun isReady(): Boolean = true

    open fun onEvent(event: String) {}

    open fun onStateChanged() {}

    fun play(source: String) = whenReady(source) {
        if (delegate.isPrepared()) delegate.start() else load()
    }

    fun pause(source: String) {
        delegate.pause()
        postPlayState()
    }

    fun handleAction(action: String) {
        if (action == ACTION_TOGGLE_PAUSE) {
            if (delegate.isPlaying()) pause(action) else play(action)
        }
    }

    fun playNext(force: Boolean, source: String, reason: Int, fromUser: Boolean) = move(1, force, source)

    fun playPrevious(force: Boolean, source: String, reason: Int, fromUser: Boolean) = move(-1, force, source)

    /**
     * Past either end of the queue it wraps when repeating or forced, and otherwise stops.
     */
    private fun move(step: Int, force: Boolean, source: String) {
        val size = store.songs.size
        val next = store.index + step
        if (size == 0) return
        if (next !in 0 until size && !force && !config.repeat) {
            delegate.release()
            postPlayState()
            return
        }
        whenReady(source) {
            store.index = (next + size) % size
            load()
        }
    }

    private fun load() {
        val song = store.currentSong() ?: return
        val track = song.track()
        val extension = track.path.substringAfterLast('/').substringAfterLast('.', "")
        delegate.setDataSource(song, track.path, extension, mediaId(track), 0, null)
        EventBus.post(EVENT_PLAYING_META_CHANGED, song)
    }

    private fun whenReady(source: String, action: () -> Unit) {
        scope.launch {
            if (isReady()) {
                action()
                postPlayState()
            } else {
                Logger.w(TAG, "$source: playback is locked (no membership, no unlock), nothing is played")
            }
        }
    }

    private fun postPlayState() {
        val state = delegate.isPlaying() to delegate.isPrepared()
        if (state != playState) {
            playState = state
            EventBus.post(EVENT_PLAY_STATE_CHANGED, state.first)
        }
    }

    open fun seekTo(position: Int): Int = delegate.seekTo(position)

    open fun onVolumeChanged(value: Float) {
        delegate.setVolume(value)
        store.volume = value
    }

    open fun release() {
        EventBus.unsubscribe(EVENT_PLAY_STATE_CHANGED, events)
        EventBus.unsubscribe(EVENT_PLAYING_META_CHANGED, events)
        scope.cancel()
        delegate.release()
    }

    fun currentSong(): Song = store.currentSong() ?: SongUtil.emptySong()

    fun currentDuration(): Long = delegate.duration().toLong()

    fun position(): Long = delegate.position().toLong().coerceAtLeast(0L)

    fun isPlaying(): Boolean = delegate.isPlaying()

    fun volume(): Float = store.volume

    override fun onBufferingChanged(buffering: Boolean) {
        onStateChanged()
    }

    /**
     * Keeps the tags and duration on the store's song when the event is for the playing song. A
     * subclass that shows the song refreshes it in its own override.
     */
    override fun onMediaEvent(id: String, metadata: PlaybackMetadata?, code: Int, extra: String) {
        val track = store.currentSong()?.track() ?: return
        if (id != mediaId(track) || metadata == null) return
        metadata.metadata?.let { tags ->
            tags.title?.let { track.title = it }
            tags.artist?.let { track.artist = it }
            tags.album?.let { track.album = it }
        }
        if (metadata.duration > 0) track.setDuration(metadata.duration)
    }

    override fun onError(code: Int, extra: Int) {
        Logger.w(TAG, "playback error $code $extra")
        postPlayState()
        onStateChanged()
    }

    override fun onCompletion() {
        playNext(false, "completion", 0, false)
    }

    companion object {
        const val ACTION_TOGGLE_PAUSE = "com.norvitix.puremusic.action.togglepause"
        const val EVENT_PLAY_STATE_CHANGED = "EVENT_PLAY_STATE_CHANGED"
        const val EVENT_PLAYING_META_CHANGED = "EVENT_PLAYING_META_CHANGED"
        private const val TAG = "BasePlayer"
    }
}
