/*
 * Abstract contract for main detail components, covering screen state as Decompose MutableValues,
 * tab selection and lookup, and lifecycle-style operations the subclass delegates. It also builds
 * a Navigator and DialogController from the shared ComponentContext.
 */
package com.norvitix.puremusic.media.compose.feature.main.detail.component

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.value.MutableValue
import com.norvitix.puremusic.media.compose.dialog.DialogController
import com.norvitix.puremusic.media.compose.navigation.Navigator
import com.norvitix.puremusic.media.compose.feature.main.detail.state.ArtistState
import com.norvitix.puremusic.media.compose.feature.root.RootComponent
import kotlinx.coroutines.CoroutineScope

abstract class BaseMainComponent(
    componentContext: ComponentContext
) {
    /**
     * The lambda reads currentTabs only when invoked. Because artist is abstract and subclass
     * fields are still unset while this constructor runs, the Navigator must not call it during
     * construction.
     */
    val navigator = Navigator(componentContext) { currentTabs }
    val dialogController = DialogController(componentContext)
    /**
     * Derived from the artist state's items on each read, not from the tabs value.
     */
    private val currentTabs: List<Any>
        get() = artist.value.items

    abstract val loading: MutableValue<Boolean>
    abstract val title: MutableValue<String>
    abstract val cover: MutableValue<String>
    abstract val items: MutableValue<List<Any>>
    abstract val duration: MutableValue<Long>
    abstract val artist: MutableValue<ArtistState>
    abstract val tabs: MutableValue<List<Any>>
    abstract val parent: RootComponent
    abstract val progress: MutableValue<Float>
    abstract val scope: CoroutineScope
    abstract val tabIndex: Int
    abstract val tabCount: Int

    abstract val tabList: List<Any>
    abstract fun onBackPressed()
    abstract fun onTabSelected(index: Int)
    abstract fun selectTab(tabIndex: Int)
    abstract fun findTabIndex(key: String): Int?
    abstract fun initialize()
    abstract fun refresh()
    abstract fun reload()
    abstract fun detach()
    abstract fun shutdown()
}
