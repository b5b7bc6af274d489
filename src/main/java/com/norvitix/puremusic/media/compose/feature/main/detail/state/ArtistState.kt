/*
 * The artist part of the main detail screen: the songs by the shown song's artist.
 */
package com.norvitix.puremusic.media.compose.feature.main.detail.state

import com.norvitix.puremusic.model.Song

data class ArtistState(val items: List<Song> = emptyList())
