package com.solvevia.app

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The README's start command (not part of the tests): Robolectric as the Android host starts the
 * app the way Android does (WooApplication from the manifest, then the manifest's providers, then
 * the launcher activity), follows the activities that start until one stays, and prints what it
 * shows. Run the stand-in site (stubs/Site.java) first.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    @Suppress("UNCHECKED_CAST")
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // the host's network: online, with internet
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            val next = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            activity = next
            val end = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < end && shadowOf(next).peekNextStartedActivity() == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            intent = shadowOf(next).nextStartedActivity?.takeIf { next.isFinishing }
        }
        println("== on top: ${activity!!.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        activity.findViewById<WebView?>(R.id.web_view)?.let { println("WebView loaded: ${shadowOf(it).lastLoadedUrl}") }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
