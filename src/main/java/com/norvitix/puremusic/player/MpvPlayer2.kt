/*
 * Wraps an mpv handle behind the Player interface. The constructor creates the handle, applies the
 * caller's options, initializes it and registers property observers. setSource then prepare load a
 * file paused, and start, pause, seekTo, setVolume and setSpeed write mpv properties. mpv calls
 * back through the onPropertyChange overloads, onEvent, onEndFile and onLog; these update shared
 * fields such as paused, buffering, duration and the position base, and hand every listener call
 * to a coroutine on the main dispatcher. ffmpeg log lines are matched to fill errorInfo, which
 * onEndFile reports when a file ends with mpv error -13.
 */
package com.norvitix.puremusic.player

import url.UrlParser
import com.norvitix.puremusic.util.Logger
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToLong
import org.openani.mediamp.mpv.EventListener
import org.openani.mediamp.mpv.MPVHandle
import org.openani.mediamp.mpv.MPVLog
import org.openani.mediamp.mpv.MPVLogHandler
import org.openani.mediamp.mpv.MPVLogMessage

/**
 * Acts as the Player and also as the event listener and log handler for its own handle. The class
 * is open, but every Player method is final, so subclasses can only add members or override the
 * callback overloads.
 */
open class MpvPlayer2(
    private val context: Any,
    private val options: Map<String, String>?
) : Player, EventListener, MPVLogHandler {

    /**
     * Listener calls are launched here, so they run on the main dispatcher rather than inside the
     * mpv callback that triggered them.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Null after release. Every use goes through a safe call or a null check, so later calls do
     * nothing, and readTimePos returns 0.
     */
    private var handle: MPVHandle? = null

    private var onPreparedListener: Player.OnPreparedListener? = null
    private var infoListener: Player.InfoListener? = null
    private var eventListener: Player.OnEventListener? = null
    private var seekListener: Player.OnSeekListener? = null
    private var trackListener: Player.OnTrackListener? = null
    private var metadataListener: Player.MetadataListener? = null
    private var errorListener: Player.ErrorListener? = null
    private var completionListener: Player.CompletionListener? = null

    private var duration = 0L
    private var paused = true

    private var path: String? = null
    private var metadata: Map<String, String>? = null
    private var released = false
    /**
     * Position in ms at the wall-clock moment stored in startTime. Example: a base of 10000 set at
     * clock 1000000 and read at 1002500 estimates 12500.
     */
    private var basePosition = 0L
    private var startTime = 0L
    private var buffering = false
    private var eventJob: Job? = null
    /**
     * Set by onLog and read by onEndFile. prepare clears it, so each file reports only its own
     * errors.
     */
    private var errorInfo: ErrorInfo? = null

    init {
        handle = MPVHandle(context)

        // Routes mpv log lines to onLog. release passes null to the same call.
        MPVLog.setHandler(this)

        // Options are applied before initialize. A null map applies none.
        options?.forEach { (key, value) ->
            handle?.option(key, value)
        }

        handle?.setEventListener(this)
        // Any result other than true destroys the handle, clears the log handler and aborts
        // construction with IllegalStateException.
        if (handle?.initialize() != true) {
            handle?.destroy()
            MPVLog.setHandler(null)
            throw IllegalStateException("MPV initialization failed")
        }

        // property name and the mpv format it is observed with
        data class Property(val name: String, val format: Int = 0)

        val properties = arrayOf(
            Property("time-pos", 5),
            Property("duration/full", 5),
            Property("pause", 3),
            Property("paused-for-cache", 3),
            Property("speed", 1),
            Property("track-list", 6),
            Property("video-params/aspect", 5),
            Property("video-params/rotate", 5),
            Property("playlist-pos", 4),
            Property("playlist-count", 4),
            Property("current-tracks/video/image"),
            Property("metadata", 0),
            Property("loop-playlist"),
            Property("loop-file"),
            Property("shuffle", 3),
            Property("hwdec-current"),
            Property("file-format", 1),
            Property("audio-params", 6),
        )

        // Each name is delivered to the onPropertyChange overload matching its format. Only
        // metadata, pause, paused-for-cache, duration/full and time-pos are acted on.
        properties.forEach {
            handle?.observeProperty(it.name, it.format)
        }
    }

    final override fun setSource(url: String) {
        val u = UrlParser.parse(url)
        // file URLs keep only their path part, and every other scheme keeps the whole URL string.
        // Each branch clears metadata.
        when (u.scheme()) {
            "file" -> {
                this.path = u.path()
                this.metadata = null
            }

            "http",
            "https" -> {
                this.path = u.toString()
                this.metadata = null
            }

            "rtp",
            "tcp",
            "udp",
            "lavf",
            "mms",
            "mmst",
            "mmsh",
            "rtmp",
            "rtmps",
            "rtsp" -> {
                this.path = u.toString()
                this.metadata = null
            }

            else -> {
                this.path = u.toString()
                this.metadata = null
            }
        }

    }

    final override fun prepare() {
        // Throws IOException if setSource was never called or release cleared the path. Pause is
        // set before loadfile so the file loads without playing.
        val path = path ?: throw IOException("path is null")
        handle?.setPropertyBoolean("pause", true)
        errorInfo = null
        handle?.command("loadfile", path)
    }

    final override fun start() {
        handle?.setPropertyBoolean("pause", false)
        // Restarts extrapolation from the mpv position so getEstimatedPosition counts from this
        // moment.
        updatePosition(readTimePos())
    }


    final override fun pause() {
        handle?.setPropertyBoolean("pause", true)
    }

    final override fun seekTo(msec: Int) {
        // mpv's time-pos is in seconds, so seekTo(1500) writes 1.5. The base takes the requested
        // time at once instead of waiting for the time-pos callback.
        handle?.setPropertyDouble("time-pos", msec.toDouble() / 1000)
        updatePosition(msec.toLong())
    }

    final override fun release() {
        basePosition = 0L
        startTime = 0L
        released = true
        onPreparedListener = null
        infoListener = null
        eventListener = null
        seekListener = null
        trackListener = null
        metadataListener = null
        errorListener = null
        completionListener = null
        handle?.command("stop")
        // Runs before destroy, while the handle is still set. After that point readTimePos would
        // return 0.
        updatePosition(readTimePos())
        handle?.destroy()
        handle = null
        MPVLog.setHandler(null)
        path = null
        paused = true
        metadata = null
    }

    final override fun getDuration(): Long {
        return duration
    }

    final override fun getCurrentPosition(): Long {
        return readTimePos()
    }

    final override fun getEstimatedPosition(): Long {
        // While paused or buffering the clock is not advancing, so mpv is queried. Otherwise the
        // estimate needs no native call.
        return if (paused || buffering) {
            readTimePos()
        } else {
            basePosition + (System.currentTimeMillis() - startTime)
        }
    }

    private fun readTimePos(): Long {
        val handle = handle ?: return 0L
        // Converts seconds to ms with rounding, so 12.3456 becomes 12346.
        return ( handle.getPropertyDouble("time-pos/full") * 1000).roundToLong()
    }

    final override fun setVolume(left: Float, right: Float) {
        // Averages the two channels, then clamps. Left 0.6 and right 1.0 give 0.8 and volume 80.
        // Averages above 1 cap at 100, and negative ones floor at 0.
        val multiplier: Float = (left + right) / 2.0f
        val multiplierClamped = multiplier.coerceIn(0.0f, 1.0f)
        val volume = multiplierClamped * 100.0
        handle?.setPropertyDouble("volume", volume)
    }

    final override fun setSpeed(speed: Float) {
        handle?.setPropertyDouble("speed", speed.toDouble())
    }

    final override fun setOnPreparedListener(listener: Player.OnPreparedListener?) {
        onPreparedListener = listener
    }

    final override fun setInfoListener(listener: Player.InfoListener?) {
        infoListener = listener
    }

    final override fun setErrorListener(listener: Player.ErrorListener?) {
        errorListener = listener
    }

    final override fun setCompletionListener(listener: Player.CompletionListener?) {
        completionListener = listener
    }

    final override fun setMetadataListener(listener: Player.MetadataListener?) {
        metadataListener = listener
    }

    /**
     * Every position change funnels through here, so the base and its timestamp always move
     * together.
     */
    private fun updatePosition(time: Long) {
        basePosition = time
        startTime = System.currentTimeMillis()
    }

    override fun onPropertyChange(name: String) {
        when (name) {
            "metadata" -> {
                scope.launch {
                    metadataListener?.onMetadata(readMetadata())
                }
            }
        }
    }

    /**
     * Returns null when released, when the count can't be read, or when any key or value read
     * fails, so a partial map is never returned. A repeated key keeps its last value.
     */
    fun readMetadata(): Map<String, String?>? {
        if (released) return null
        val handle = handle ?: return null
        val count = handle.getPropertyLongOrNull("metadata/list/count") ?: return null

        val metadata = mutableMapOf<String, String>()
        for (i in 0 until count) {
            val key = this.handle?.getPropertyString("metadata/list/$i/key") ?: return null
            val value = this.handle?.getPropertyString("metadata/list/$i/value") ?: return null
            metadata[key] = value
        }
        return metadata
    }

    override fun onPropertyChange(name: String, value: Boolean) {
        when (name) {
            "pause" -> {
                // Decides whether getEstimatedPosition queries mpv or extrapolates.
                paused = value
            }
            "paused-for-cache" -> {
                // The flag changes at once, while the listener runs later on the main dispatcher.
                buffering = value
                scope.launch {
                    if (value) {
                        infoListener?.onInfo(this@MpvPlayer2, 701, -1)
                    } else {
                        infoListener?.onInfo(this@MpvPlayer2, 702, -1)
                        // Restarts the clock from mpv's position when buffering ends, so time
                        // spent stalled is not counted.
                        updatePosition(readTimePos())
                    }
                }
            }
        }
    }

    override fun onPropertyChange(name: String, value: Long) {

    }

    override fun onPropertyChange(name: String, value: Double) {
        when(name) {
            "duration/full" -> {
                // Converts seconds to ms, rounding up and flooring at zero. 200.0001 gives
                // ceil(200000.1) = 200001, and any negative value gives 0.
                duration = kotlin.math.ceil(value * 1000).coerceAtLeast(0.0).toLong()
            }
            "time-pos" -> {
                // Each report resets the base, so extrapolation covers only the time since the
                // last update. This uses ceil while readTimePos rounds, so the two can differ by 1
                // ms.
                updatePosition(kotlin.math.ceil(value * 1000).coerceAtLeast(0.0).toLong())
            }
        }
    }

    override fun onPropertyChange(name: String, value: String) {

    }

    override fun onEvent(event: Int) {
        when(event) {
            // file is loaded and ready
            8 -> {
                // Cancels a prepared callback that has not run yet, so two quick loads deliver
                // onPrepared once.
                eventJob?.cancel()
                eventJob = scope.launch {
                    onPreparedListener?.onPrepared(this@MpvPlayer2)
                }
            }
            20 -> {
                scope.launch {
                    infoListener?.onInfo(this@MpvPlayer2, 701, -1)
                }
            }
            21 -> {
                scope.launch {
                    infoListener?.onInfo(this@MpvPlayer2, 702, -1)
                }
            }
        }
    }

    override fun onStartFile(playlistEntryId: Long) {

    }

    /**
     * Every end is logged, but only reasons 0 and 4 reach a listener.
     */
    override fun onEndFile(reason: Int, mpvError: Int, playlistEntryId: Long) {
        Logger.w("MpvPlayer", "onEndFile $reason $mpvError $playlistEntryId")
        scope.launch {
            when (reason) {
                // reached the end of the file
                0 -> {
                    completionListener?.onCompletion(this@MpvPlayer2)
                }
                // ended with an error
                4 -> {
                    when (mpvError) {
                        -13 -> {
                            // Prefers the code parsed from the last matching ffmpeg log line.
                            // Without one, it reports the unknown code with the mpv error as the
                            // extra.
                            errorInfo?.let {
                                errorListener?.onError(this@MpvPlayer2, it.what, it.ext)
                            } ?: errorListener?.onError(this@MpvPlayer2, Player.ErrorCodes.unknown(), mpvError)
                        }
                        -17, -18, -19 -> {
                            // All three mpv errors map to 1002, with the mpv error passed as the
                            // extra.
                            errorListener?.onError(this@MpvPlayer2, 1002, mpvError)
                        }
                        else -> {
                            errorListener?.onError(this@MpvPlayer2, Player.ErrorCodes.unknown(), mpvError)
                        }
                    }
                }
            }
        }

    }

    override fun onLog(message: MPVLogMessage) {
        val prefix = message.prefix
        val text = message.line
        Logger.w("MpvPlayer", "${message.level} $prefix $text")

        // Only ffmpeg-prefixed lines are classified. The checks run in order, so a line matching
        // several phrases takes the first.
        if (prefix == "ffmpeg" ) {
            if (text.contains("HTTP error")) {
                try {
                    // Takes the first run of three digits, so "HTTP error 404 Not Found" gives
                    // ErrorInfo(1000, 404). Without such digits it stores ErrorInfo(1001, -1) and
                    // returns from onLog.
                    val code = Regex("\\d{3}").find(text)?.value?.toIntOrNull() ?: run {
                        errorInfo = ErrorInfo(1001, -1)
                        return
                    }
                    errorInfo = ErrorInfo(1000, code)
                } catch (e: Exception) {
                    errorInfo = ErrorInfo(1001, -1)
                }
            } else if (text.contains("Failed to resolve hostname")) {
                errorInfo = ErrorInfo(1001, -1)
            } else if (text.contains("timed out")) {
                errorInfo = ErrorInfo(1001, -1)
            } else if (text.contains("No such file or directory")) {
                errorInfo = ErrorInfo(1003, 2)
            } else if (text.contains("Permission denied")) {
                errorInfo = ErrorInfo(1003, 1)
            }
        }
    }

    /**
     * Passes raw arguments straight to mpv. After release it does nothing.
     */
    fun sendCommand(vararg args: String) {
        handle?.command(*args)
    }

    /**
     * what is the error code handed to ErrorListener, and ext is its extra value, such as the HTTP
     * status parsed in onLog.
     */
    data class ErrorInfo(val what: Int, val ext: Int)
}
