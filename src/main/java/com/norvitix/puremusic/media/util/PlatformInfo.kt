/*
 * Top-level build identity values for the desktop build: fixed version text and code, a
 * pre-release flag read from that text, and an OS id chosen eagerly at load.
 */
@file:JvmName("PlatformInfo")

package com.norvitix.puremusic.media.util

import com.norvitix.puremusic.media.compose.platform.OsType
import com.norvitix.puremusic.media.compose.platform.PlatformDetector

val version: String get() = "6.0.7"
val platformName: String get() = "desktop"

val isPreRelease: Boolean
    get() {
        // This is a case-insensitive substring test; with "6.0.7" no marker matches, so the flag
        // is false.
        val lowerCase = version.lowercase()
        return lowerCase.contains("debug") || lowerCase.contains("alpha") ||
                lowerCase.contains("beta") || lowerCase.contains("rc")
    }

val versionCode: Int get() = 6000007

// Numeric id of the running desktop OS, resolved once on class load
val osId: Int = when (PlatformDetector.currentOs()) {
    OsType.Windows -> 3
    OsType.MacOS -> 4
    OsType.Linux -> 5
    else -> throw IllegalStateException()
}
