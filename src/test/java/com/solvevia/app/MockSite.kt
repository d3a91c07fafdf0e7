package com.solvevia.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Test base: the site at website_url played by MockWebServer, the host's network state, and waits for the app's background work. */
@RunWith(RobolectricTestRunner::class)
abstract class MockSite {
    val app get() = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    var config = "{}"
    var configType = "application/json"
    var postStatus = 200
    val posts = LinkedBlockingQueue<RecordedRequest>()
    val files = mutableMapOf<String, ByteArray>()

    @Before
    fun startSite() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.startsWith("/wp-json/wooapp/v1/user_app_config") ->
                    MockResponse().setHeader("Content-Type", configType).setBody(config)
                request.method == "POST" -> MockResponse().setResponseCode(postStatus).also { posts.add(request) }
                else -> files[request.path]?.let { MockResponse().setBody(okio.Buffer().write(it)) }
                    ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("localhost"), 18080)
        online(true)
    }

    @After
    fun stopSite() = server.shutdown()

    fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, if (on) caps else null)
    }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
