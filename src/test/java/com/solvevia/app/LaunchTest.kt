/*
 * Runs the launch path end to end. SplashActivity fetches config from MockSite and hands over to
 * MainActivity or a StatusActivity panel, and MainActivity may itself redirect to the update,
 * maintenance or offline panel. next() builds whichever activity was started last, so each test
 * follows the chain one screen at a time and checks which panel is visible. The last test checks
 * the generated bindings against the shipped layouts.
 */
package com.solvevia.app

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.solvevia.app.databinding.ActivityMainBinding
import com.solvevia.app.databinding.ActivitySplashBinding
import com.solvevia.app.databinding.ActivityStatusBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LaunchTest : MockSite() {

    @Test
    fun launcherFetchesConfigAndShowsWebsite() {
        config = """{"enable_pull_to_refresh":"yes"}"""
        val splash = launch()
        // enable_server_splash is unset, so the default splash shows while config is fetched.
        assertTrue(shown(splash, R.id.default_splash_layout))
        // The splash finishes only once the fetch callback has started the next screen.
        waitUntil { splash.isFinishing }
        assertEquals("yes", AppConfigManager.getConfig("enable_pull_to_refresh"))
        val main = next(splash)
        assertEquals(MainActivity::class.java, main.javaClass)
        // With no click_action, MainActivity loads website_url.
        assertEquals(app.getString(R.string.website_url), shadowOf(webView(main)).lastLoadedUrl)
    }

    @Test
    fun serverSplashShowsStoredTextAndPicture() {
        // The splash reads the logo URL from stored config before any fetch, and the mock site
        // serves the picture.
        files["/logo.png"] = png()
        AppConfigManager.setConfig("enable_server_splash", "yes")
        AppConfigManager.setConfig("splash_text", "Welcome")
        AppConfigManager.setConfig("splash_logo_url", server.url("/logo.png").toString())
        val splash = launch()
        assertFalse(shown(splash, R.id.default_splash_layout))
        assertTrue(shown(splash, R.id.server_splash_layout))
        assertEquals("Welcome", splash.findViewById<TextView>(R.id.server_splash_text).text)
        // The picture loads on a background executor, so the wait pumps the looper until the
        // bitmap is set.
        waitUntil { splash.findViewById<ImageView>(R.id.server_splash_logo).drawable is BitmapDrawable }
    }

    @Test
    fun launchFailuresShowTheirPanels() {
        // An HTML body counts as invalid and lands in the error panel with the title and message
        // carried as extras.
        configType = "text/html"
        config = "<html></html>"
        val error = next(launch().also { splash -> waitUntil { splash.isFinishing } })
        assertTrue(shown(error, R.id.layout_error))
        assertEquals("Something went wrong!", error.findViewById<TextView>(R.id.error_title).text)
        assertEquals("Invalid server response", error.findViewById<TextView>(R.id.error_message).text)

        // With the server down the fetch fails, which gives the on_failure panel.
        server.shutdown()
        val failure = next(launch().also { splash -> waitUntil { splash.isFinishing } })
        assertTrue(shown(failure, R.id.layout_on_failure))
        assertFalse(shown(failure, R.id.layout_error))
        failure.findViewById<TextView>(R.id.on_failure_retry_button).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(failure).nextStartedActivity.component!!.className)

        online(false)
        // Offline, the splash opens no_internet straight from onCreate, so no wait is needed
        // before next().
        assertTrue(shown(next(launch()), R.id.no_internet_layout))
    }

    @Test
    fun updateAndMaintenanceFlagsShowTheirPanel() {
        AppConfigManager.setConfig("enable_app_update", "yes")
        AppConfigManager.setConfig("app_update_version_code", "1")
        // A stored version code of 1 leaves MainActivity running, while 2 sends it to the update
        // panel.
        assertFalse(main().get().isFinishing)

        AppConfigManager.setConfig("app_update_version_code", "2")
        val update = next(main().get())
        assertTrue(shown(update, R.id.layout_app_update))
        val button = update.findViewById<TextView>(R.id.update_now_button)
        button.performClick()
        // The update button opens the store page for this package.
        assertEquals("market://details?id=com.solvevia.app", shadowOf(update).nextStartedActivity.dataString)
        shadowOf(app).checkActivities(true)
        button.performClick()
        // With nothing to handle the link, a toast replaces the start.
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast())

        AppConfigManager.setConfig("enable_app_update", "no")
        AppConfigManager.setConfig("enable_app_maintenance", "yes")
        // Once update is off, the maintenance flag shows its own panel.
        assertTrue(shown(next(main().get()), R.id.layout_maintenance))
    }

    @Test
    fun offlineScreenRetriesBackIntoMainActivity() {
        online(false)
        val controller = main()
        val status = next(controller.get())
        assertTrue(shown(status, R.id.no_internet_layout))
        val retry = status.findViewById<TextView>(R.id.no_internet_retry_button)
        retry.performClick()
        // Retry while still offline starts nothing.
        assertNull(shadowOf(status).nextStartedActivity)

        online(true)
        retry.performClick()
        val back = shadowOf(status).nextStartedActivity
        assertEquals("reload_last_url", back.getStringExtra("action"))
        // The reload intent goes to the existing activity, which loads website_url again, the last
        // page it had loaded.
        controller.newIntent(back)
        assertEquals(app.getString(R.string.website_url), shadowOf(webView(controller.get())).lastLoadedUrl)
    }

    @Test
    fun bindingsBindShippedLayoutsAndNameMissingView() {
        val inflater = LayoutInflater.from(app)
        assertNotNull(ActivityMainBinding.inflate(inflater).webView)
        assertNotNull(ActivitySplashBinding.inflate(inflater).serverSplashText)
        assertNotNull(ActivityStatusBinding.inflate(inflater).warningImage)
        // Binding a bare layout throws, and the message names the missing view's resource id.
        val missing = assertThrows(NullPointerException::class.java) { ActivityStatusBinding.bind(FrameLayout(app)) }
        assertEquals("Missing required view with ID: com.solvevia.app:id/error_message", missing.message)
    }
}
