/*
 * Stand-in for the maker's key-value library, which no registry serves: each name gets its own
 * java.util.prefs node behind multiplatform-settings' PreferencesSettings.
 */
package com.norvitix.lib.kmp.kv

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.util.prefs.Preferences

object KVSettings {
    fun getSetting(name: String): Settings = PreferencesSettings(Preferences.userRoot().node(name))
}
