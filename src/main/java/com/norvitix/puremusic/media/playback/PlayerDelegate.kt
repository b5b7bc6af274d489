/*
 * A PlaybackEngine that hands every call to the engine it wraps and adds no behaviour of its own.
 */
package com.norvitix.puremusic.media.playback

open class PlayerDelegate(engine: PlaybackEngine) : PlaybackEngine by engine
