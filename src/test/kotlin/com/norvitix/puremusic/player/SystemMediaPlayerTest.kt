/*
 * The system media session driving SystemMediaPlayer on real audio: locked without membership or
 * unlock, and with a paid membership (a test-only VipServer) play, next, seek, pause, release and
 * the queue-end rule.
 */
package com.norvitix.puremusic.player

import com.norvitix.puremusic.TestAudio
import com.norvitix.puremusic.TestAudio.await
import com.norvitix.puremusic.TestAudio.onMain
import com.norvitix.puremusic.media.compose.feature.vip.server.VipServer
import com.norvitix.puremusic.media.playback.PlayerConfig
import com.norvitix.puremusic.media.store.PlayerStore
import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.model.Track
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * The tests press the stub session's commands through its callback and read what SystemMediaPlayer
 * last showed through nowPlaying.
 */
class SystemMediaPlayerTest {
    /**
     * The base VipServer answers false, so this subclass is what lets the session's commands play.
     */
    class PaidVipServer : VipServer() {
        override suspend fun isVip() = true
    }

    /**
     * Two songs with ids 0 and 1, each a 4000 ms file.
     */
    private val store = PlayerStore(List(2) { Song(Track(it.toLong(), "song $it", "", "", TestAudio.wav(4000).path, "")) })
    private val engine = MultiPlayer(1f, 1f)
    private lateinit var player: SystemMediaPlayer
    /**
     * Set only once SystemMediaPlayer has registered with the session; the !! makes a test fail
     * otherwise.
     */
    private val session get() = MacSystemMediaSession.callback!!
    private val shown get() = MacSystemMediaSession.nowPlaying

    private fun start(server: VipServer) {
        player = SystemMediaPlayer(server, ProxyPlayer(engine), store, PlayerConfig())
    }

    @AfterEach
    fun release() = onMain { player.release() }

    @Test
    fun lockedSessionPlaysNothing() {
        start(VipServer())
        session.onPlay()
        // An absence cannot be awaited, so the test waits a fixed 500 ms and then checks that
        // nothing was prepared or shown.
        Thread.sleep(500)
        assertFalse(onMain { engine.isPrepared() || engine.isPlaying() })
        assertNull(shown)
    }

    @Test
    fun paidSessionDrivesPlayer() {
        start(PaidVipServer())
        session.onPlay()
        await("first song playing") { shown?.run { song == store.songs[0] && isPlaying } == true }
        session.onNext()
        await("second song playing") { shown?.run { song == store.songs[1] && isPlaying } == true }
        // The seek is sent only after the second song's position has moved, so it lands on a song
        // that is already playing.
        await("second song started") { onMain { engine.currentPosition() } > 0 }
        session.onSeek(2000)
        // The range allows up to 600 ms of playback after the seek before the check.
        await("position shown") { shown!!.position in 2000..2600 }
        session.onPause()
        await("paused") { shown?.isPlaying == false }
        onMain { player.release() }
        await("session cleared") { shown == null }
    }

    @Test
    fun playNextStopsAtQueueEndUnlessForced() {
        start(PaidVipServer())
        // Starting on the last of the two songs puts the next call at the queue end.
        store.index = 1
        session.onPlay()
        await("last song playing") { shown?.run { song == store.songs[1] && isPlaying } == true }
        // Unforced, playNext at the end stops playback and leaves the index at 1; forced, it wraps
        // to index 0.
        onMain { player.playNext(false, "test", 0, false) }
        await("stopped") { shown?.isPlaying == false }
        assertEquals(1, store.index)
        onMain { player.playNext(true, "test", 0, false) }
        await("wrapped to the first song") { shown?.run { song == store.songs[0] && isPlaying } == true }
    }
}
