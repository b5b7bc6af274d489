/*
 * Holds the process-wide shared OkHttpClient that the app's HTTP engines are built on.
 */
package com.norvitix.puremusic.util

import okhttp3.OkHttpClient

class HttpClientProvider private constructor() {
    private val client = OkHttpClient()

    fun okHttpClient(): OkHttpClient = client

    companion object {
        private val shared by lazy { HttpClientProvider() }

        fun getInstance(): HttpClientProvider = shared
    }
}
