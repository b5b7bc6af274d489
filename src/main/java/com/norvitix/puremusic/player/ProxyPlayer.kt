/*
 * Wraps a PlaybackEngine in PlayerDelegate and adds no behavior of its own.
 */
package com.norvitix.puremusic.player

import com.norvitix.puremusic.media.playback.PlaybackEngine
import com.norvitix.puremusic.media.playback.PlayerDelegate

class ProxyPlayer(t: PlaybackEngine): PlayerDelegate(t) {
}
