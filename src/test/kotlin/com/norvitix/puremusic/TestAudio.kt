/*
 * Test helpers: short generated WAV files (optionally with a LIST/INFO chunk of tags), polling
 * until a condition holds, and running on the main dispatcher, where the program drives its players.
 */
package com.norvitix.puremusic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/**
 * Writes real audio files for tests that need sources, and gives the waiting and main-thread
 * helpers that tests use around the players. wav builds a RIFF file in memory and writes it to a
 * temp file that is deleted when the JVM exits. await polls a condition, and onMain blocks the
 * caller until a block has run on the main dispatcher.
 */
object TestAudio {
    private const val RATE = 8000

    fun wav(millis: Int, title: String? = null, artist: String? = null, album: String? = null): File {
        // At 8000 samples a second, 500 ms gives 4000 samples and 8000 bytes of PCM.
        val samples = RATE * millis / 1000
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // A 440 Hz sine at amplitude 8000, which stays inside the Short range.
        repeat(samples) { pcm.putShort((sin(it * 2 * Math.PI * 440 / RATE) * 8000).toInt().toShort()) }
        val info = ByteArrayOutputStream().apply {
            write("INFO".toByteArray())
            listOf("INAM" to title, "IART" to artist, "IPRD" to album).forEach { (id, text) ->
                text ?: return@forEach
                // Pads the null-terminated text to an even length: Dawn plus its terminator is 5
                // bytes, written as 6.
                val bytes = (text + "\u0000").toByteArray().let { if (it.size % 2 == 1) it + 0 else it }
                write(id.toByteArray()); write(le(bytes.size)); write(bytes)
            }
        }.toByteArray()
        val body = ByteArrayOutputStream().apply {
            write("WAVE".toByteArray())
            write("fmt ".toByteArray()); write(le(16))
            write(byteArrayOf(1, 0, 1, 0)); write(le(RATE)); write(le(RATE * 2)); write(byteArrayOf(2, 0, 16, 0))
            // info always begins with the 4 bytes of INFO, so the LIST chunk is written only when
            // at least one tag was given.
            if (info.size > 4) { write("LIST".toByteArray()); write(le(info.size)); write(info) }
            write("data".toByteArray()); write(le(pcm.capacity())); write(pcm.array())
        }.toByteArray()
        return File.createTempFile("test", ".wav").apply {
            deleteOnExit()
            writeBytes("RIFF".toByteArray() + le(body.size) + body)
        }
    }

    private fun le(value: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

    fun await(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // Throws IllegalStateException once the deadline passes with the condition still
            // false.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun <T> onMain(block: () -> T): T = runBlocking(Dispatchers.Main) { block() }
}
