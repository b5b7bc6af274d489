/*
 * Stand-in for the app licence check, which is not rebuilt here: it always refuses.
 */
package com.norvitix.puremusic.util

object AppUnlock {
    fun isUnlocked(): Boolean = false
}
