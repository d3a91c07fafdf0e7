/*
 * Each test gets a MockWebServer on localhost:18080. The config path answers with config and
 * configType, any POST answers postStatus and is queued in posts, and any other path serves files
 * or a 404. Tests change these fields mid-test and the next request sees them. online() sets the
 * shadow ConnectivityManager's capabilities, waitUntil pumps the main looper, and next() follows
 * startActivity chains.
 */
package com.solvevia.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Test base: the site at website_url played by MockWebServer (config, token posts, files), the
 * host's network state, the activities started as Android starts them, and waits for the app's
 * background work.
 */
@RunWith(RobolectricTestRunner::class)
abstract class MockSite {
    /**
     * Read each time, so it follows Robolectric's application for the current test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    var config = "{}"
    var configType = "application/json"
    /**
     * Status for every POST; setting 500 makes token posts fail.
     */
    var postStatus = 200
    /**
     * A blocking queue, because the server thread adds while the test thread polls.
     */
    val posts = LinkedBlockingQueue<RecordedRequest>()
    /**
     * Keyed by request path including the query, so /a?v=1 and /a?v=2 are separate entries.
     */
    val files = mutableMapOf<String, ByteArray>()

    @Before
    fun startSite() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // Matched by prefix, so the config path still matches with a query string.
                request.path!!.startsWith("/wp-json/wooapp/v1/user_app_config") ->
                    MockResponse().setHeader("Content-Type", configType).setBody(config)
                request.method == "POST" -> MockResponse().setResponseCode(postStatus).also { posts.add(request) }
                else -> files[request.path]?.let { MockResponse().setBody(okio.Buffer().write(it)) }
                    ?: MockResponse().setResponseCode(404)
            }
        }
        // A fixed port, so tests can write site URLs out in full.
        server.start(InetAddress.getByName("localhost"), 18080)
        online(true)
    }

    @After
    fun stopSite() = server.shutdown()

    fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Offline is modelled as null capabilities for the active network, which NetworkUtils
        // reports as offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, if (on) caps else null)
    }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Fails the test after 10 seconds.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs posted main-thread work each round, so results handed over from background
            // threads can land.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The next token post that carries this reason (others are passed over); its form body. */
    fun post(reason: String): String {
        while (true) {
            // Waits up to 10 seconds for each post; a timeout gives null and the !! fails the
            // test.
            val body = posts.poll(10, TimeUnit.SECONDS)!!.body.readUtf8()
            if ("reason=$reason" in body) return body
        }
    }

    fun launch(): SplashActivity = Robolectric.buildActivity(
        SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    fun main(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Creates the activity that [from] started last, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        // setup runs create, start and resume, so the screen is fully shown before the test checks
        // it.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.web_view)

    fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * A 4 by 4 PNG that the app can decode as a real bitmap.
     */
    fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}
