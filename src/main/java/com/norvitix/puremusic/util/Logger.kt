/*
 * The app's log: one plain line on stderr for each call.
 */
package com.norvitix.puremusic.util

object Logger {
    fun log(tag: String, message: String) {
        System.err.println("I/$tag: $message")
    }

    fun w(tag: String, message: String) {
        System.err.println("W/$tag: $message")
    }

    fun error(message: String, tag: String, throwable: Throwable?) {
        System.err.println("E/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
