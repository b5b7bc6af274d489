/*
 * Playback through MultiPlayer on Debian's libmpv (null audio output): completion, a paused start
 * position, HTTP and file errors, tags, and the equalizer's filter chain.
 */
package com.norvitix.puremusic.player

import com.norvitix.puremusic.TestAudio
import com.norvitix.puremusic.TestAudio.await
import com.norvitix.puremusic.TestAudio.onMain
import com.norvitix.puremusic.media.playback.PlaybackEngine
import com.norvitix.puremusic.media.playback.PlaybackMetadata
import com.norvitix.puremusic.media.settings.EqualizerState.EqualizerSettings
import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.model.Track
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each test gets a fresh instance, so a new MultiPlayer and empty lists; the listener turns each
 * callback into a string that tests wait on with await.
 */
class MultiPlayerTest {
    /**
     * Copy-on-write so that await can scan the list on the test thread while callbacks append to
     * it.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val metadata = CopyOnWriteArrayList<PlaybackMetadata>()
    private val engine = MultiPlayer(1f, 1f).apply {
        setListenerValue(object : PlaybackEngine.PlayerListener {
            override fun onBufferingChanged(buffering: Boolean) {}
            override fun onMediaEvent(id: String, metadata: PlaybackMetadata?, code: Int, extra: String) {
                // For example id a, code 2 and extra wav give "media a 2 wav", the entry the tests
                // look for.
                events += "media $id $code $extra"
                // The qualifier is needed because the parameter named metadata hides the field
                // here.
                metadata?.let { this@MultiPlayerTest.metadata += it }
            }
            override fun onError(code: Int, extra: Int) { events += "error $code $extra" }
            override fun onCompletion() { events += "completion" }
        })
    }

    /**
     * Only the id 1 and the path are set in the Track; every other text is empty.
     */
    private fun song(path: String) = Song(Track(1, "", "", "", path, ""))

    @AfterEach
    fun release() = onMain { engine.release() }

    @Test
    fun playsFileToCompletion() {
        val file = TestAudio.wav(400).path
        // The fourth argument is the id echoed in media events; the fifth is the start position in
        // ms.
        onMain { engine.setDataSource(song(file), file, "wav", "a", 0, null) }
        await("completion") { "completion" in events }
        // indexOf gives -1 for a missing entry, which falls outside the range, so the test fails
        // both when the media event is missing and when it comes after completion.
        assertTrue(events.indexOf("media a 2 wav") in 0 until events.indexOf("completion"), "$events")
    }

    @Test
    fun nextSourceStaysPausedAtStartPosition() {
        val file = TestAudio.wav(3000).path
        onMain { engine.setNextDataSource(song(file), file, "wav", "b", 700, null) }
        await("prepared") { "media b 2 wav" in events }
        await("position 700") { onMain { engine.position() } in 650..750 }
        // Were the engine playing, 300 ms more would carry 700 past 750, so the second read
        // catches a start that should not happen.
        Thread.sleep(300)
        val (playing, position, duration) = onMain { Triple(engine.isPlaying(), engine.position(), engine.duration()) }
        assertFalse(playing)
        assertTrue(position in 650..750, "$position")
        assertTrue(duration in 2900..3100, "$duration")
    }

    @Test
    fun errorsReachListener() {
        // Port 0 lets the system pick a free port on the loopback address; every path answers 404
        // with no body.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        try {
            val url = "http://${server.address.address.hostAddress}:${server.address.port}/song.wav"
            onMain { engine.setDataSource(song(url), url, "wav", "c", 0, null) }
            await("404") { "error -4002 404" in events }
        } finally {
            // In finally so the server stops even when the await fails.
            server.stop(0)
        }
        val missing = "/nonexistent/missing song.wav"
        onMain { engine.setDataSource(song(missing), missing, "wav", "d", 0, null) }
        // Two errors in all: the 404 above and one for the missing file.
        await("missing file error") { events.count { it.startsWith("error") } == 2 }
    }

    @Test
    fun tagsReachListener() {
        val file = TestAudio.wav(1500, "Morning", "Someone", "First Album").path
        onMain { engine.setDataSource(song(file), file, "wav", "e", 0, null) }
        // Only entries with a title count, so metadata without tags does not end the wait.
        await("tags") { metadata.any { it.metadata?.title != null } }
        val tags = metadata.first { it.metadata?.title != null }.metadata!!
        assertEquals(listOf("Morning", "Someone", "First Album"), listOf(tags.title, tags.artist, tags.album))
    }

    @Test
    fun equalizerFilterChain() {
        val bands = mapOf(60 to 3f, 230 to 0f, 910 to -2.5f)
        assertEquals("", EqualizerSettings(false, bands).filterChain())
        assertEquals("", EqualizerSettings(true, mapOf(60 to 0f)).filterChain())
        // Bands with gain 0 are dropped, as are all bands when disabled; each other band becomes
        // one equalizer filter, joined by commas in map order: 60 to 3f gives f=60 and g=3.0.
        assertEquals("equalizer=f=60:t=o:w=1:g=3.0,equalizer=f=910:t=o:w=1:g=-2.5", EqualizerSettings(true, bands).filterChain())
    }
}
