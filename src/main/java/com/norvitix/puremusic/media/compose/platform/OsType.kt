/*
 * The desktop operating systems the app tells apart, and the detection of the running one from
 * the os.name system property.
 */
package com.norvitix.puremusic.media.compose.platform

enum class OsType { Windows, MacOS, Linux, Other }

object PlatformDetector {
    fun currentOs(): OsType {
        val name = System.getProperty("os.name").lowercase()
        return when {
            name.startsWith("windows") -> OsType.Windows
            name.startsWith("mac") -> OsType.MacOS
            name.startsWith("linux") -> OsType.Linux
            else -> OsType.Other
        }
    }
}
