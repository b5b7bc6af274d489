/*
 * The main detail screen, run through the RootComponent on an Essenty lifecycle.
 */
package com.norvitix.puremusic.media.compose

import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import com.norvitix.puremusic.TestAudio.onMain
import com.norvitix.puremusic.media.compose.feature.root.RootComponent
import com.norvitix.puremusic.media.compose.feature.vip.server.VipServer
import com.norvitix.puremusic.media.playback.PlayerConfig
import com.norvitix.puremusic.media.store.PlayerStore
import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.model.Track
import com.norvitix.puremusic.player.MultiPlayer
import com.norvitix.puremusic.player.ProxyPlayer
import com.norvitix.puremusic.player.SystemMediaPlayer
import kotlinx.coroutines.isActive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * Builds a three-song queue, a player and a RootComponent on a lifecycle. It then checks the
 * detail screen's values for the current song and the tab bounds, and checks that destroying the
 * lifecycle cancels the screen's scope.
 */
class MainComponentTest {
    @Test
    fun detailScreenFollowsStoreAndLifecycle() {
        // Only Dawn has a duration, and Ana sings both Dawn and Dusk, which the artist list must
        // hold.
        val songs = listOf(
            Track(7, "Dawn", "Ana", "A", "/a.wav", "cover-a", 180_000),
            Track(8, "Noon", "Ben", "B", "/b.wav", ""),
            Track(9, "Dusk", "Ana", "C", "/c.wav", ""),
        ).map(::Song)
        val store = PlayerStore(songs)
        val player = SystemMediaPlayer(VipServer(), ProxyPlayer(MultiPlayer(1f, 1f)), store, PlayerConfig())
        val lifecycle = LifecycleRegistry()
        // The store's index starts at 0, so the screen shows song 7, Dawn.
        val main = RootComponent(DefaultComponentContext(lifecycle), store, player).main
        lifecycle.resume()

        assertEquals(listOf("Dawn", "Ana", "cover-a"), listOf(main.title.value, main.subtitle.value, main.cover.value))
        assertEquals(180_000L, main.duration.value)
        assertEquals(listOf(songs[0], songs[2]), main.artist.value.items)
        // play is never called, so the expected progress is zero.
        assertEquals(0f, main.progress.value)

        main.selectTab(1)
        // Index 2 is past the two tabs and is ignored, which leaves the index at 1.
        main.selectTab(2)
        assertEquals(1, main.tabIndex)
        assertEquals(1, main.findTabIndex("artist"))
        // A key outside the tabs finds nothing.
        assertNull(main.findTabIndex("lyrics"))

        lifecycle.destroy()
        assertFalse(main.scope.isActive)
        // Released on the main dispatcher, as Main's shutdown hook does.
        onMain { player.release() }
    }
}
