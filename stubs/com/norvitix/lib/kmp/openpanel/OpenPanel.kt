/*
 * Stand-in for the maker's OpenPanel client, which no registry serves: a small replacement with the
 * calls OpenPanelTracker makes. Each event is queued in the event store and POSTed as JSON to
 * <apiUrl>/track through a Ktor HttpClient on the given engine; a failed send stays queued and is
 * logged, and flush sends what is queued before it returns.
 */
package com.norvitix.lib.kmp.openpanel

import com.norvitix.lib.kmp.openpanel.logger.OpenPanelLogger
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class OpenPanel(private val clientId: String, configure: (OpenPanelOptionsBuilder) -> Unit) {
    private val options = OpenPanelOptionsBuilder().also(configure).options
    private val client = HttpClient(options.engine ?: error("no HTTP engine set"))
    private val scope = CoroutineScope(Dispatchers.IO)
    private val sending = Mutex()

    @Volatile
    private var profileId: String? = null

    fun setProfileId(profileId: String) {
        this.profileId = profileId
    }

    fun track(name: String, properties: Map<String, Any?> = emptyMap(), profileId: String? = null) {
        val body = buildJsonObject {
            put("type", "track")
            putJsonObject("payload") {
                put("name", name)
                putJsonObject("properties") {
                    properties.forEach { (key, value) ->
                        put(key, when (value) {
                            null -> JsonNull
                            is Number -> JsonPrimitive(value)
                            is Boolean -> JsonPrimitive(value)
                            else -> JsonPrimitive(value.toString())
                        })
                    }
                }
                put("profileId", profileId ?: this@OpenPanel.profileId)
            }
        }
        options.eventStore.pending.add(body.toString())
        scope.launch { send() }
    }

    fun screenView(path: String, title: String?, referrer: String?, profileId: String?) {
        track("screen_view", mapOf("__path" to path, "__title" to title, "__referrer" to referrer), profileId)
    }

    fun flush() {
        runBlocking { send() }
    }

    /**
     * Sends the queued events in order and stops at the first failure, which stays queued.
     */
    private suspend fun send() = sending.withLock {
        val pending = options.eventStore.pending
        while (true) {
            val body = pending.peek() ?: break
            try {
                val response = client.post("${options.apiUrl}/track") {
                    header("openpanel-client-id", clientId)
                    options.clientSecret?.let { header("openpanel-client-secret", it) }
                    options.userAgent?.let { header("User-Agent", it) }
                    options.origin?.let { header("Origin", it) }
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                check(response.status.isSuccess()) { "HTTP ${response.status.value}" }
                pending.remove()
            } catch (e: Exception) {
                options.logger?.log(OpenPanelLogger.Severity.Error, "event not sent, kept in the queue", e)
                break
            }
        }
    }
}
