/*
 * The start of the desktop player: a queue of the files or URLs given as arguments, the player on
 * mpv behind the system media session, analytics when openpanel.url is set, and the root component
 * on a resumed lifecycle. Ctrl-C reports the app closed, destroys the lifecycle and releases the
 * player.
 */
package com.norvitix.puremusic.media

import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import com.norvitix.lib.kmp.openpanel.NetworkMonitor
import com.norvitix.lib.kmp.openpanel.storage.OpenPanelEventStore
import com.norvitix.puremusic.media.analytics.AnalyticsBridge
import com.norvitix.puremusic.media.analytics.OpenPanelTracker
import com.norvitix.puremusic.media.compose.feature.root.RootComponent
import com.norvitix.puremusic.media.compose.feature.vip.server.VipServer
import com.norvitix.puremusic.media.event.EventBus
import com.norvitix.puremusic.media.playback.PlayerConfig
import com.norvitix.puremusic.media.store.PlayerStore
import com.norvitix.puremusic.media.util.osId
import com.norvitix.puremusic.media.util.platformName
import com.norvitix.puremusic.media.util.version
import com.norvitix.puremusic.media.util.versionCode
import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.model.Track
import com.norvitix.puremusic.player.MultiPlayer
import com.norvitix.puremusic.player.ProxyPlayer
import com.norvitix.puremusic.player.SystemMediaPlayer
import com.norvitix.puremusic.util.ClientIdManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    val store = PlayerStore(args.mapIndexed { index, path ->
        Song(Track(index.toLong(), path.substringAfterLast('/'), "", "", path, ""))
    })
    val player = SystemMediaPlayer(VipServer(), ProxyPlayer(MultiPlayer(1f, 1f)), store, PlayerConfig())

    System.getProperty("openpanel.url")?.let { url ->
        AnalyticsBridge.setTracker(
            OpenPanelTracker(
                apiUrl = url,
                openPanelClientId = System.getProperty("openpanel.client.id", ""),
                openPanelClientSecret = System.getProperty("openpanel.client.secret"),
                userAgent = "$platformName/$version ($versionCode; os $osId)",
                networkMonitor = NetworkMonitor(),
                profileId = ClientIdManager.getClientId(),
                eventStore = OpenPanelEventStore(),
                deviceInfoProvider = null,
            )
        )
    }

    val lifecycle = LifecycleRegistry()
    RootComponent(DefaultComponentContext(lifecycle), store, player)
    lifecycle.resume()
    EventBus.post("EVENT_APP_LIFECYCLE", true)
    player.play("main")

    Runtime.getRuntime().addShutdownHook(Thread {
        EventBus.post("EVENT_APP_LIFECYCLE", false)
        // The player is driven on the main dispatcher, so it is released there too
        runBlocking(Dispatchers.Main) {
            lifecycle.destroy()
            player.release()
        }
    })
    Thread.currentThread().join()
}
