/*
 * Stand-in for the mediamp mpv binding, which no registry here serves: a small replacement written
 * from MpvPlayer2's calls. It hands every call on to Debian's libmpv (libmpv.so.2) through JNA, and
 * one daemon thread waits on mpv_wait_event and hands each event to the EventListener or MPVLog.
 */
package org.openani.mediamp.mpv

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.thread
import kotlin.concurrent.write

/**
 * Calls pass through the private mpv helper, which runs them under the read lock and returns the
 * caller's default when the handle is gone, while destroy takes the write lock to free it. The
 * constructor fixes the numeric locale and creates the handle before any option is set. initialize
 * must come after the options and the listener, since it starts the one event thread. destroy
 * clears running and wakes that thread before joining it, so the thread never waits on a freed
 * handle.
 */
class MPVHandle(@Suppress("UNUSED_PARAMETER") context: Any) {

    /**
     * Null once destroyed: every later call does nothing. The lock keeps a call from running
     * while another thread frees the handle.
     */
    private var ctx: Pointer?
    private val lock = ReentrantReadWriteLock()
    private var listener: EventListener? = null
    private var eventThread: Thread? = null
    @Volatile
    private var running = true

    init {
        // libmpv refuses to start unless LC_NUMERIC is "C"
        LibC.INSTANCE.setlocale(LC_NUMERIC, "C")
        ctx = LibMpv.INSTANCE.mpv_create() ?: throw IllegalStateException("mpv_create failed")
        // -Dmpv.ao=null plays to mpv's null output, for machines without a sound card
        System.getProperty("mpv.ao")?.let { option("ao", it) }
        // ffmpeg's HTTP errors come at the warn level
        mpv(Unit) { mpv_request_log_messages(it, "warn") }
    }

    private inline fun <T> mpv(default: T, call: LibMpv.(Pointer) -> T): T =
        lock.read { ctx?.let { LibMpv.INSTANCE.call(it) } ?: default }

    fun option(name: String, value: String): Boolean = mpv(false) { mpv_set_option_string(it, name, value) >= 0 }

    fun setEventListener(listener: EventListener) {
        this.listener = listener
    }

    fun initialize(): Boolean {
        val ctx = ctx ?: return false
        if (LibMpv.INSTANCE.mpv_initialize(ctx) < 0) return false
        eventThread = thread(isDaemon = true, name = "mpv-events") {
            while (running) {
                val event = LibMpv.INSTANCE.mpv_wait_event(ctx, -1.0)
                if (running) dispatch(event.getInt(0), event.getPointer(16))
            }
        }
        return true
    }

    private fun dispatch(id: Int, data: Pointer?) {
        val listener = listener ?: return
        when (id) {
            0 -> {}
            2 -> MPVLog.handler()?.onLog(
                MPVLogMessage(
                    data!!.getPointer(0).getString(0),
                    data.getPointer(8).getString(0),
                    data.getPointer(16).getString(0).trimEnd()
                )
            )
            6 -> listener.onStartFile(data!!.getLong(0))
            7 -> listener.onEndFile(data!!.getInt(0), data.getInt(4), data.getLong(8))
            22 -> {
                val name = data!!.getPointer(0).getString(0)
                val value = data.getPointer(16)
                when (data.getInt(8)) {
                    0 -> listener.onPropertyChange(name)
                    1 -> listener.onPropertyChange(name, value.getPointer(0).getString(0))
                    3 -> listener.onPropertyChange(name, value.getInt(0) != 0)
                    4 -> listener.onPropertyChange(name, value.getLong(0))
                    5 -> listener.onPropertyChange(name, value.getDouble(0))
                }
            }
            else -> listener.onEvent(id)
        }
    }

    fun observeProperty(name: String, format: Int) {
        mpv(Unit) { mpv_observe_property(it, 0, name, format) }
    }

    fun setPropertyBoolean(name: String, value: Boolean) {
        mpv(Unit) { mpv_set_property_string(it, name, if (value) "yes" else "no") }
    }

    fun setPropertyDouble(name: String, value: Double) {
        mpv(Unit) { mpv_set_property_string(it, name, value.toString()) }
    }

    /**
     * 0 when mpv has no value for the property.
     */
    fun getPropertyDouble(name: String): Double = mpv(0.0) {
        val data = Memory(8)
        if (mpv_get_property(it, name, 5, data) < 0) 0.0 else data.getDouble(0)
    }

    fun getPropertyLongOrNull(name: String): Long? = mpv(null) {
        val data = Memory(8)
        if (mpv_get_property(it, name, 4, data) < 0) null else data.getLong(0)
    }

    fun getPropertyString(name: String): String? = mpv(null) {
        mpv_get_property_string(it, name)?.let { value -> value.getString(0).also { mpv_free(value) } }
    }

    fun command(vararg args: String) {
        mpv(Unit) { mpv_command(it, arrayOf(*args)) }
    }

    /**
     * Ends the event thread before the handle is freed.
     */
    fun destroy() {
        running = false
        mpv(Unit) { mpv_wakeup(it) }
        if (Thread.currentThread() != eventThread) eventThread?.join()
        lock.write {
            ctx?.let { LibMpv.INSTANCE.mpv_terminate_destroy(it) }
            ctx = null
        }
    }

    @Suppress("FunctionName")
    private interface LibMpv : Library {
        fun mpv_create(): Pointer?
        fun mpv_initialize(ctx: Pointer): Int
        fun mpv_set_option_string(ctx: Pointer, name: String, data: String): Int
        fun mpv_request_log_messages(ctx: Pointer, level: String): Int
        fun mpv_observe_property(ctx: Pointer, userdata: Long, name: String, format: Int): Int
        fun mpv_set_property_string(ctx: Pointer, name: String, data: String): Int
        fun mpv_get_property(ctx: Pointer, name: String, format: Int, data: Pointer): Int
        fun mpv_get_property_string(ctx: Pointer, name: String): Pointer?
        fun mpv_free(data: Pointer)
        fun mpv_command(ctx: Pointer, args: Array<String>): Int
        fun mpv_wait_event(ctx: Pointer, timeout: Double): Pointer
        fun mpv_wakeup(ctx: Pointer)
        fun mpv_terminate_destroy(ctx: Pointer)

        companion object {
            val INSTANCE: LibMpv = Native.load("mpv", LibMpv::class.java)
        }
    }

    private interface LibC : Library {
        fun setlocale(category: Int, locale: String): Pointer?

        companion object {
            val INSTANCE: LibC = Native.load("c", LibC::class.java)
        }
    }

    private companion object {
        const val LC_NUMERIC = 1
    }
}
