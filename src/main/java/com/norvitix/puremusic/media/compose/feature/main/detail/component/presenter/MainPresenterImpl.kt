/*
 * Presenter of the main detail screen of one song: it loads the song and the songs by its artist
 * from the player's store, follows the player's position every second while resumed, and keeps
 * the selected tab.
 */
package com.norvitix.puremusic.media.compose.feature.main.detail.component.presenter

import com.arkivanov.decompose.value.MutableValue
import com.norvitix.puremusic.media.analytics.AnalyticsBridge
import com.norvitix.puremusic.media.compose.feature.main.detail.component.BaseMainComponent
import com.norvitix.puremusic.media.compose.feature.main.detail.state.ArtistState
import com.norvitix.puremusic.media.compose.feature.root.RootComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Fills the screen values for the song whose id is itemId from parent's store and keeps its played
 * share current. create fills them and reports the screen. resume refreshes at once and then
 * starts a loop on scope that refreshes each second, and destroy cancels that loop. The loop's job
 * lives in updates, which resume and detach share. Tab changes go through selectTab, which ignores
 * indices outside tabs.
 */
class MainPresenterImpl(
    private val itemId: Long,
    tabIndex: Int,
    private val parent: RootComponent,
    private val scope: CoroutineScope,
    @Suppress("UNUSED_PARAMETER") component: BaseMainComponent
) : MainPresenter {

    override val title = MutableValue("")
    override val subtitle = MutableValue("")
    override val cover = MutableValue("")
    override val progress = MutableValue(0f)
    override val duration = MutableValue(0L)
    override val artist = MutableValue(ArtistState())

    override val tabs: List<Any> = listOf("song", "artist")
    /**
     * Maps each key to its position, here song to 0 and artist to 1.
     */
    override val tabIndices: Map<String, Int> = tabs.withIndex().associate { (index, key) -> key as String to index }
    /**
     * Starts at the constructor's value as given, and after that only selectTab changes it.
     */
    override var tabIndex: Int = tabIndex
        private set
    override val tabCount: Int get() = tabs.size
    override val tabList: List<Any> get() = tabs

    private var updates: Job? = null

    override fun create() {
        initialize()
        AnalyticsBridge.trackScreen(SCREEN)
    }

    override fun resume() {
        refresh()
        // Cancels any loop left from an earlier resume, so two never run at once.
        detach()
        updates = scope.launch {
            while (isActive) {
                delay(1000)
                refresh()
            }
        }
    }

    override fun destroy() {
        shutdown()
    }

    override fun onTabSelected(index: Int) {
        if (index !in tabs.indices) return
        selectTab(index)
        AnalyticsBridge.trackEvent("tab_selected", mapOf("tab" to tabs[index]))
    }

    override fun selectTab(index: Int) {
        if (index in tabs.indices) tabIndex = index
    }

    override fun initialize() {
        // When no song matches, as with the id -1 that RootComponent passes for an empty queue,
        // every value below falls back to empty or zero.
        val track = parent.store.songs.firstOrNull { it.track().id == itemId }?.track()
        title.value = track?.title ?: ""
        subtitle.value = track?.artist ?: ""
        cover.value = track?.cover ?: ""
        duration.value = track?.duration() ?: 0L
        // Every song whose artist equals the shown one's, the shown song included.
        artist.value = ArtistState(track?.let { shown -> parent.store.songs.filter { it.track().artist == shown.artist } } ?: emptyList())
    }

    /**
     * The share of the song played, when it is the song playing.
     */
    override fun refresh() {
        val player = parent.player
        val length = player.currentDuration()
        // The length check keeps the division from running on zero, and a position of 45_000 in a
        // length of 180_000 gives 0.25.
        progress.value = if (player.currentSong().track().id == itemId && length > 0) {
            (player.position().toFloat() / length).coerceIn(0f, 1f)
        } else {
            0f
        }
    }

    override fun reload() {
        initialize()
        refresh()
    }

    override fun detach() {
        updates?.cancel()
        updates = null
    }

    override fun shutdown() {
        detach()
    }

    private companion object {
        const val SCREEN = "main/detail"
    }
}
