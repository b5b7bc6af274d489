/*
 * Plain text encoding of bytes as lowercase hex.
 */
package com.norvitix.puremusic.util

object ByteEncoder {
    fun bytesToString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
