package com.solvevia.app

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : MockSite() {

    @Test
    fun launcherFetchesConfigAndShowsWebsite() {
        config = """{"enable_pull_to_refresh":"yes","nested":{"a":1}}"""
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.default_splash_layout).visibility)
        waitUntil { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("""{"a":1}""", AppConfigManager.getConfig("nested"))
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(app.getString(R.string.website_url), shadowOf(main.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
