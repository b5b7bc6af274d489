/*
 * Stand-in for the maker's OpenPanel client logger: the replacement client reports failed sends
 * through it.
 */
package com.norvitix.lib.kmp.openpanel.logger

interface OpenPanelLogger {
    fun log(severity: Severity, message: String, throwable: Throwable?)

    enum class Severity { Debug, Info, Warn, Error }
}
