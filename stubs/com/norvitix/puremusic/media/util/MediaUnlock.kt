/*
 * Stand-in for the media licence check, which is not rebuilt here: it always refuses.
 */
package com.norvitix.puremusic.media.util

object MediaUnlock {
    fun isUnlocked(): Boolean = false
}
