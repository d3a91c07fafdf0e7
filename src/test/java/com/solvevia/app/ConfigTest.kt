/*
 * Tests AppConfigManager.fetchRemoteConfig against MockSite's config endpoint, together with
 * MainActivity's rules for fetching again. fetch() turns the three callbacks into one string, so
 * each case shows which path a server answer takes: success with stored keys, failure, or invalid
 * with a title and message. Refetch timing is driven through the last_config_fetch_time preference
 * and checked with the server's request count.
 */
package com.solvevia.app

import android.content.Intent
import android.os.Environment
import android.view.View
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigTest : MockSite() {

    private val configPrefs get() = app.getSharedPreferences("woo_user_app_config", 0)

    /**
     * Success and failure become fixed words and an invalid answer becomes "title / message";
     * waitUntil also pumps the main looper in case callbacks are posted there.
     */
    private fun fetch(): String {
        var result: String? = null
        AppConfigManager.fetchRemoteConfig(app, { result = "success" }, { result = "failure" }) { title, message ->
            result = "$title / $message"
        }
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun fetchStoresEveryKeyAndReportsBadAnswers() {
        // A key the new config lacks survives the fetch, because stored keys are merged rather
        // than replaced.
        AppConfigManager.setConfig("older_key", "kept")
        config = """{"enable_upload":"yes","count":5,"nested":{"a":[1]}}"""
        assertEquals("success", fetch())
        assertEquals("yes", AppConfigManager.getConfig("enable_upload"))
        // Numbers and nested objects are stored as their JSON text, so 5 becomes "5".
        assertEquals("5", AppConfigManager.getConfig("count"))
        assertEquals("""{"a":[1]}""", AppConfigManager.getConfig("nested"))
        assertEquals("kept", AppConfigManager.getConfig("older_key"))

        // An object carrying code and message is reported as a failure, not stored as config.
        config = """{"code":"rest_no_route","message":"No route was found"}"""
        assertEquals("failure", fetch())
        config = "not json"
        assertEquals("Something went wrong! / Invalid server response", fetch())
        // A non-JSON body is reported as invalid whatever its content type.
        configType = "text/html"
        config = "<html></html>"
        assertEquals("Something went wrong! / Invalid server response", fetch())
    }

    @Test
    fun mainActivityFetchesOnIntentAndAfterItsInterval() {
        config = """{"enable_pull_to_refresh":"yes"}"""
        // A fetch stamped just now means creating MainActivity must not fetch again.
        configPrefs.edit().putLong("last_config_fetch_time", System.currentTimeMillis()).commit()
        val controller = main()
        val swipe = controller.get().findViewById<View>(R.id.swipe_refresh_layout)
        // Gives any wrongly started fetch time to reach the server before counting requests.
        Thread.sleep(500)
        assertEquals(0, server.requestCount)

        // fetch_config on a new intent forces a fetch inside the interval; the swipe layout
        // turning on shows the new config was applied.
        controller.newIntent(Intent().putExtra("fetch_config", true))
        waitUntil { swipe.isEnabled }
        assertEquals(1, server.requestCount)

        AppConfigManager.setConfig("enable_pull_to_refresh", "no")
        AppConfigManager.setConfig("background_config_interval_minutes", "1")
        // 61 seconds ago is past a 1-minute interval, so the next MainActivity fetches again.
        configPrefs.edit().putLong("last_config_fetch_time", System.currentTimeMillis() - 61_000).commit()
        val later = main().get().findViewById<View>(R.id.swipe_refresh_layout)
        waitUntil { later.isEnabled }
        assertEquals(2, server.requestCount)
    }

    @Test
    fun notificationSoundsAreDownloadedOnceAndUnlistedOnesDeleted() {
        val dir = File(Environment.getExternalStorageDirectory(), "Android/media/com.solvevia.app/audio/notification")
        dir.mkdirs()
        val unlisted = File(dir, "notification_sound_old.mp3").apply { writeText("old") }
        val other = File(dir, "ringtone.mp3").apply { writeText("other") }
        val sound = byteArrayOf(1, 2, 3)
        // Both versions serve the same bytes; only the query differs, and files are keyed by path
        // with query.
        files["/notification_sound_1.mp3?v=1"] = sound
        files["/notification_sound_1.mp3?v=2"] = sound
        val url = server.url("/notification_sound_1.mp3").toString()
        val key = "notification_sound_url_notification_sound_1.mp3"

        config = """{"notification_sounds":[{"file_url":"$url?v=1"}]}"""
        fetch()
        waitUntil { configPrefs.getString(key, null) == "$url?v=1" }
        assertArrayEquals(sound, File(dir, "notification_sound_1.mp3").readBytes())
        // Unlisted files named like notification sounds are deleted, while other files stay.
        assertFalse(unlisted.exists())
        assertTrue(other.exists())

        fetch()
        Thread.sleep(300)
        assertEquals(3, server.requestCount) // config, sound, config: no second download

        config = """{"notification_sounds":[{"file_url":"$url?v=2"}]}"""
        fetch()
        waitUntil { configPrefs.getString(key, null) == "$url?v=2" }
        // A changed URL downloads again: one more config request plus the sound brings the count
        // to 5.
        assertEquals(5, server.requestCount)
    }
}
