/*
 * Stand-in for the mediamp mpv binding's event listener: MPVHandle's event thread calls the
 * onPropertyChange overload of each observed property's format, and the file and other events.
 */
package org.openani.mediamp.mpv

interface EventListener {
    fun onPropertyChange(name: String)
    fun onPropertyChange(name: String, value: Boolean)
    fun onPropertyChange(name: String, value: Long)
    fun onPropertyChange(name: String, value: Double)
    fun onPropertyChange(name: String, value: String)
    fun onEvent(event: Int)
    fun onStartFile(playlistEntryId: Long)
    fun onEndFile(reason: Int, mpvError: Int, playlistEntryId: Long)
}
