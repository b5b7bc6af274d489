/*
 * Decompose component for the main detail screen that hands almost all work to a MainPresenterImpl
 * built with this component's scope and the component itself. Component lifecycle drives the
 * presenter: onCreate calls create, onResume calls resume and onDestroy calls destroy. Most
 * exposed MutableValues are the presenter's own objects, captured once at construction, so the
 * presenter's updates reach the UI directly. tabsState and loadingState are owned here instead.
 */
package com.norvitix.puremusic.media.compose.feature.main.detail.component

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.value.MutableValue
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.norvitix.puremusic.media.compose.feature.main.detail.component.presenter.MainPresenter
import com.norvitix.puremusic.media.compose.feature.main.detail.component.presenter.MainPresenterImpl
import com.norvitix.puremusic.media.compose.feature.main.detail.state.ArtistState
import com.norvitix.puremusic.media.compose.feature.root.RootComponent
import com.norvitix.puremusic.media.util.ScopeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class MainComponent(
    itemId: Long,
    tabIndex: Int,
    override val parent: RootComponent,
    private val componentContext: ComponentContext
) : BaseMainComponent(componentContext),
    ComponentContext by componentContext {

    /**
     * Starts empty, and nothing in this class writes to it.
     */
    override val items = MutableValue<List<Any>>(emptyList())
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     * Dispatchers.Default keeps work off the main thread.
     */
    override val scope = ScopeUtils.createScope(
        this,
        Dispatchers.Default + SupervisorJob()
    )

    /**
     * The presenter receives this while construction is still running, so the fields declared
     * below are still unset when its constructor runs.
     */
    private val presenter: MainPresenter = MainPresenterImpl(
        itemId, tabIndex, parent, scope, this
    )

    private val titleState = presenter.title
    private val subtitleState = presenter.subtitle
    private val coverState = presenter.cover
    private val progressState = presenter.progress
    private val durationState = presenter.duration
    private val artistState = presenter.artist
    /**
     * Wraps the presenter's tab list as it is at construction. Later changes in the presenter do
     * not reach this value.
     */
    private val tabsState = MutableValue<List<Any>>(presenter.tabs)
    /**
     * Starts false, and no code here changes it.
     */
    private val loadingState = MutableValue(false)

    init {
        // onPause and onStop keep their default no-op behaviour, so the presenter is only notified
        // of create, resume and destroy.
        lifecycle.subscribe(object : Lifecycle.Callbacks {
            override fun onCreate() {
                super.onCreate()
                presenter.create()
            }
            override fun onResume() {
                presenter.resume()
            }
            override fun onDestroy() {
                presenter.destroy()
            }
        })
    }

    override fun onBackPressed() { }

    override fun onTabSelected(index: Int) {
        presenter.onTabSelected(index)
    }

    override fun selectTab(tabIndex: Int) {
        presenter.selectTab(tabIndex)
    }

    /**
     * Returns null when no tab is registered under the key.
     */
    override fun findTabIndex(key: String): Int? {
        return presenter.tabIndices[key]
    }

    override fun initialize() {
        presenter.initialize()
    }

    override fun refresh() {
        presenter.refresh()
    }

    override fun reload() {
        presenter.reload()
    }

    override fun detach() {
        presenter.detach()
    }

    override fun shutdown() {
        presenter.shutdown()
    }

    override val loading: MutableValue<Boolean>
        get() = loadingState

    /**
     * Not an override, so it is reachable only through MainComponent, not through
     * BaseMainComponent.
     */
    val subtitle: MutableValue<String>
        get() = subtitleState

    override val cover: MutableValue<String>
        get() = coverState

    override val title: MutableValue<String>
        get() = titleState

    override val progress: MutableValue<Float>
        get() = progressState

    override val duration: MutableValue<Long>
        get() = durationState

    override val artist: MutableValue<ArtistState>
        get() = artistState

    /**
     * These three read the presenter on every access, unlike the values captured at construction.
     */
    override val tabIndex: Int
        get() = presenter.tabIndex
    override val tabCount: Int
        get() = presenter.tabCount
    override val tabList: List<Any>
        get() = presenter.tabList

    override val tabs: MutableValue<List<Any>>
        get() = tabsState
}
