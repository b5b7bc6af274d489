/*
 * Stand-in for the maker's OpenPanel event store: the JSON bodies of the events not yet sent, in
 * order.
 */
package com.norvitix.lib.kmp.openpanel.storage

import java.util.concurrent.ConcurrentLinkedQueue

class OpenPanelEventStore {
    internal val pending = ConcurrentLinkedQueue<String>()
}
