/*
 * Stand-ins for the maker's OpenPanel client types that the start creates or leaves null; the
 * replacement client reads nothing from them.
 */
package com.norvitix.lib.kmp.openpanel

class NetworkMonitor

class OpenPanelDeviceInfoProvider
