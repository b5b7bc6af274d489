/*
 * Analytics through AnalyticsBridge and OpenPanelTracker to a local HTTP server standing for the
 * OpenPanel API.
 */
package com.norvitix.puremusic.media.analytics

import com.norvitix.lib.kmp.kv.KVSettings
import com.norvitix.lib.kmp.openpanel.NetworkMonitor
import com.norvitix.lib.kmp.openpanel.storage.OpenPanelEventStore
import com.norvitix.puremusic.TestAudio.await
import com.norvitix.puremusic.media.event.EventBus
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs an HTTP server on a free loopback port that records the payload of each /track request
 * carrying this instance's client id. The tests build OpenPanelTrackers pointed at that server and
 * check event names and properties once they arrive. Requests come from other threads, so the
 * tests wait for them with await, except where post itself flushes. After each test the bridge's
 * tracker is cleared and the server is stopped.
 */
class OpenPanelTrackerTest {
    // Trackers of earlier tests stay subscribed to the lifecycle; only this test's client counts
    private val clientId = "client-${System.nanoTime()}"
    /**
     * Appended on the server's handler threads while the test thread reads it.
     */
    private val payloads = CopyOnWriteArrayList<JsonObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/track") { exchange ->
            if (exchange.requestHeaders.getFirst("openpanel-client-id") == clientId) {
                payloads += Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString())
                    .jsonObject["payload"]!!.jsonObject
            }
            // Every request, counted or not, gets a 200 with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

    /**
     * The arguments come in the order Main names them: URL, client id, secret, user agent, network
     * monitor, profile id, event store and no device info provider.
     */
    private fun tracker() = OpenPanelTracker(
        "http://${server.address.address.hostAddress}:${server.address.port}", clientId, "secret", "test",
        NetworkMonitor(), "profile", OpenPanelEventStore(), null
    )

    private fun names() = payloads.map { it["name"]!!.jsonPrimitive.content }

    private fun JsonObject.property(key: String) = this["properties"]!!.jsonObject[key]!!.jsonPrimitive.content

    @AfterEach
    fun stop() {
        AnalyticsBridge.setTracker(null)
        server.stop(0)
    }

    @Test
    fun eventsCarryScreenPaths() {
        // Sent while no tracker is set, and the last assertion checks that it never arrives.
        AnalyticsBridge.trackEvent("dropped", emptyMap())
        AnalyticsBridge.setTracker(tracker())
        AnalyticsBridge.trackScreen("home")
        AnalyticsBridge.trackScreen("settings")
        AnalyticsBridge.trackEvent("tap", mapOf("button" to "ok"))
        // app_first_open is left out so the count does not hinge on whether this tracker sends it.
        await("three events") { names().count { it != "app_first_open" } == 3 }
        val (home, settings, tap) = payloads.filter { it["name"]!!.jsonPrimitive.content != "app_first_open" }
        assertEquals("/home", home.property("__path"))
        // A screen's referrer is the path of the screen before it, and the later event carries the
        // last screen's path.
        assertEquals("/home", settings.property("__referrer"))
        assertEquals(listOf("tap", "/settings", "ok", "profile"),
            listOf(tap["name"]!!.jsonPrimitive.content, tap.property("__path"), tap.property("button"), tap["profileId"]!!.jsonPrimitive.content))
        assertEquals(0, names().count { it == "dropped" })
    }

    @Test
    fun firstOpenOnlyOnce() {
        // Clearing the stored state makes the first tracker send app_first_open and keeps the
        // second tracker, built after it, from sending it again.
        KVSettings.getSetting("OpenPanelEngine").clear()
        tracker()
        await("app_first_open") { "app_first_open" in names() }
        tracker().trackEvent("second", emptyMap())
        await("second") { "second" in names() }
        assertEquals(listOf("app_first_open", "second"), names())
    }

    @Test
    fun lifecycleChangesSendOpenedAndClosed() {
        tracker()
        listOf(true, true, false).forEach { EventBus.post("EVENT_APP_LIFECYCLE", it) }
        // every lifecycle event flushes, so both have been sent when post returns
        assertEquals(listOf("app_opened", "app_closed"), names().filter { it.startsWith("app_") && it != "app_first_open" })
    }
}
