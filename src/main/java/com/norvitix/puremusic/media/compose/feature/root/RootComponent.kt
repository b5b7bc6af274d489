/*
 * The app's root Decompose component: it holds the player's store and the player, and creates the
 * main detail screen for the store's current song.
 */
package com.norvitix.puremusic.media.compose.feature.root

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.childContext
import com.norvitix.puremusic.media.compose.feature.main.detail.component.MainComponent
import com.norvitix.puremusic.media.playback.BasePlayer
import com.norvitix.puremusic.media.store.PlayerStore

class RootComponent(
    componentContext: ComponentContext,
    val store: PlayerStore,
    val player: BasePlayer
) : ComponentContext by componentContext {

    val main = MainComponent(store.currentSong()?.track()?.id ?: -1L, 0, this, childContext("main"))
}
