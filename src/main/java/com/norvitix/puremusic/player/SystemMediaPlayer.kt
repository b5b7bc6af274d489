/*
 * A desktop player that sends macOS system media commands into the base player and keeps the
 * system now-playing info in step. On construction it registers callbacks with
 * MacSystemMediaSession, and each callback runs its player action on the main dispatcher. Every
 * metadata, play-state, seek or volume change calls updateNowPlaying. That method pushes song,
 * duration, position, play state and volume, or clears the session when no song is loaded. Release
 * clears the session after the base player's release.
 */
package com.norvitix.puremusic.player

import com.norvitix.puremusic.extensions.mediaId
import com.norvitix.puremusic.media.compose.feature.vip.server.VipServer
import com.norvitix.puremusic.media.playback.BasePlayer
import com.norvitix.puremusic.media.playback.PlaybackMetadata
import com.norvitix.puremusic.media.playback.PlayerConfig
import com.norvitix.puremusic.media.playback.PlayerDelegate
import com.norvitix.puremusic.media.store.PlayerStore
import com.norvitix.puremusic.media.util.MediaUnlock
import com.norvitix.puremusic.util.AppUnlock
import com.norvitix.puremusic.util.SongUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SystemMediaPlayer(
    private val server: VipServer,
    delegate: PlayerDelegate,
    store: PlayerStore,
    config: PlayerConfig
) : BasePlayer(delegate, store, config) {

    /**
     * Registration happens during construction, so commands can arrive as soon as the object
     * exists, and each is tagged with the "mac_system_media" source.
     */
    init {
        MacSystemMediaSession.start(object : MacSystemMediaSession.CommandCallback {
            override fun onPlay() {
                launchOnMain {
                    play("mac_system_media")
                }
            }

            override fun onPause() {
                launchOnMain {
                    pause("mac_system_media")
                }
            }

            override fun onTogglePlayPause() {
                launchOnMain {
                    handleAction("com.norvitix.puremusic.action.togglepause")
                }
            }

            override fun onPrevious() {
                launchOnMain {
                    playPrevious(true, "mac_system_media", 3, true)
                }
            }

            override fun onNext() {
                launchOnMain {
                    playNext(true, "mac_system_media", 2, true)
                }
            }

            override fun onSeek(positionMillis: Int) {
                launchOnMain {
                    seekTo(positionMillis)
                }
            }
        })
    }

    override fun getHost(): String {
        return "127.0.0.1"
    }


    /**
     * The checks run in order and stop at the first that passes, so later unlock checks are
     * skipped for VIP users.
     */
    override suspend fun isReady() = when {
        server.isVip() -> true
        MediaUnlock.isUnlocked() -> true
        AppUnlock.isUnlocked() -> true
        else -> false
    }

    override fun onEvent(event: String) {
        when(event) {
            "EVENT_PLAYING_META_CHANGED", "EVENT_PLAY_STATE_CHANGED" -> {
                updateNowPlaying()
            }
        }
    }

    override fun onStateChanged() {
        updateNowPlaying()
    }

    override fun onMediaEvent(
        id: String,
        metadata: PlaybackMetadata?,
        code: Int,
        extra: String
    ) {
        super.onMediaEvent(id, metadata, code, extra)
        // Only events for the currently loaded track refresh the session; events for other ids
        // reach the base class alone.
        if (id == mediaId(currentSong().track())) {
            updateNowPlaying()
        }
    }

    override fun seekTo(position: Int): Int {
        val result = super.seekTo(position)
        // A negative result from the base seek skips the refresh, so the system keeps showing the
        // previous position.
        if (result >= 0) {
            updateNowPlaying()
        }
        return result
    }

    override fun onVolumeChanged(value: Float) {
        super.onVolumeChanged(value)
        updateNowPlaying()
    }

    override fun release() {
        super.release()
        MacSystemMediaSession.clear()
    }

    // System media commands arrive off the UI thread; run them on the main dispatcher
    private fun launchOnMain(action: () -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            action()
        }
    }

    private fun updateNowPlaying() {
        val song = currentSong()
        // With no song loaded, the session is cleared instead of keeping the last song's details.
        if (song == SongUtil.emptySong()) {
            MacSystemMediaSession.clear()
            return
        }

        // The player's own duration wins when positive; a value of 0, for example before the media
        // is ready, falls back to the track's stored duration.
        val duration = currentDuration()
            .takeIf { it > 0L }
            ?: song.track().duration()

        MacSystemMediaSession.update(
            song,
            duration,
            position(),
            isPlaying(),
            volume()
        )
    }
}
