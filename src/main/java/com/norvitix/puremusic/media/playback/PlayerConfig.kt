/*
 * Queue settings of the player: whether the queue wraps around at either end.
 */
package com.norvitix.puremusic.media.playback

class PlayerConfig(var repeat: Boolean = false)
