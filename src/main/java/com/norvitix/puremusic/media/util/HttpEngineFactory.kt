/*
 * Builds a Ktor engine factory backed by OkHttp. It starts from the shared client in
 * HttpClientProvider as the preconfigured base, then applies two builder flags and the caller's
 * millisecond timeouts. When logging is disabled, it also installs OkHttpExtras on the same
 * builder.
 */
package com.norvitix.puremusic.media.util

import com.norvitix.puremusic.util.HttpClientProvider
import com.norvitix.puremusic.util.OkHttpExtras
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.config
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig
import java.util.concurrent.TimeUnit

fun createOkHttpEngineFactory(
    writeTimeout: Long,
    readTimeout: Long,
    connectTimeout: Long,
    enableLog: Boolean
): HttpClientEngineFactory<OkHttpConfig> = OkHttp.config {
    applyOkHttpSettings(writeTimeout, readTimeout, connectTimeout, enableLog)
}

private fun OkHttpConfig.applyOkHttpSettings(
    writeTimeout: Long,
    readTimeout: Long,
    connectTimeout: Long,
    enableLog: Boolean
) {
    // Ktor builds the engine from this client's newBuilder(), so the config block below changes a
    // copy of the shared client and leaves the shared instance untouched.
    preconfigured = HttpClientProvider.getInstance().okHttpClient()

    config {
        // Two builder flags, then the timeouts in milliseconds
        followRedirects(true)
        retryOnConnectionFailure(true)
        connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        readTimeout(readTimeout, TimeUnit.MILLISECONDS)
        writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)

        if (!enableLog) {
            OkHttpExtras.install(this)
        }
    }
}
