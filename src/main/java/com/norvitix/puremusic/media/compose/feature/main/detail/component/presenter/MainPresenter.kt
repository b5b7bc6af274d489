/*
 * What the main detail component reads from and hands to its presenter: the screen's values, its
 * tabs, and the lifecycle steps.
 */
package com.norvitix.puremusic.media.compose.feature.main.detail.component.presenter

import com.arkivanov.decompose.value.MutableValue
import com.norvitix.puremusic.media.compose.feature.main.detail.state.ArtistState

interface MainPresenter {
    val title: MutableValue<String>
    val subtitle: MutableValue<String>
    val cover: MutableValue<String>
    val progress: MutableValue<Float>
    val duration: MutableValue<Long>
    val artist: MutableValue<ArtistState>
    val tabs: List<Any>
    val tabIndices: Map<String, Int>
    val tabIndex: Int
    val tabCount: Int
    val tabList: List<Any>

    fun create()
    fun resume()
    fun destroy()
    fun onTabSelected(index: Int)
    fun selectTab(index: Int)
    fun initialize()
    fun refresh()
    fun reload()
    fun detach()
    fun shutdown()
}
