/*
 * Tests the push side: MyFirebaseMessagingService storing and posting new tokens and turning data
 * messages into notifications, and TokenManager deciding at app start what to post. Token posts
 * reach MockSite's POST handler and are picked out by their reason field through post(). The
 * last_sent_* preferences record what the server accepted. Notifications are read back from the
 * shadow NotificationManager and from their content intents.
 */
package com.solvevia.app

import android.app.Notification
import android.app.NotificationManager
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Environment
import androidx.core.content.FileProvider
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : MockSite() {

    private val prefs get() = app.getSharedPreferences("woo_user_app_prefs", 0)

    /**
     * A data-only message built from a Bundle of string pairs.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun newTokenIsStoredAndPosted() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.solvevia.app.firebaseinitprovider")
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("tok-1")
        assertEquals("tok-1", prefs.getString("FCM_TOKEN", null))
        val form = post("token_refresh")
        // device_model= checks only that the field is present, since the model name varies.
        for (field in listOf("token=tok-1", "app_name=Solvevia", "android_ver=Android", "device_model=")) {
            assertTrue(form, field in form)
        }
    }

    @Test
    fun appStartPostsOnlyWhatChangedAndRetriesFailures() {
        prefs.edit().putString("FCM_TOKEN", "tok").commit()
        TokenManager.maybeSendOnAppStart(app)
        // A first start with a token posts with reason install.
        post("install")
        // last_sent_token is written only after the post is accepted, so the wait covers the round
        // trip.
        waitUntil { prefs.getString("last_sent_token", null) == "tok" }
        TokenManager.maybeSendOnAppStart(app)
        // Nothing has changed, so a second start posts nothing.
        assertNull(posts.poll(500, TimeUnit.MILLISECONDS))

        val appVersion = prefs.getString("last_sent_app_version", null)
        // A different stored app version triggers app_version_change, after which the current
        // version is stored again.
        prefs.edit().putString("last_sent_app_version", "0.1").commit()
        TokenManager.maybeSendOnAppStart(app)
        post("app_version_change")
        waitUntil { prefs.getString("last_sent_app_version", null) == appVersion }
        prefs.edit().putString("last_sent_android_version", "Android 1").commit()
        TokenManager.maybeSendOnAppStart(app)
        post("android_version_change")
        waitUntil { prefs.getString("last_sent_android_version", null) != "Android 1" }
        prefs.edit().putString("FCM_TOKEN", "tok-2").commit() // a token that a failed refresh never sent
        TokenManager.maybeSendOnAppStart(app)
        assertTrue("token=tok-2" in post("token_refresh"))
        waitUntil { prefs.getString("last_sent_token", null) == "tok-2" }

        // Every post fails from here on.
        postStatus = 500
        prefs.edit().putString("USER_ID", "7").commit()
        TokenManager.maybeSendOnAppStart(app)
        // A failing post is made three times in all and then dropped, so nothing more arrives and
        // last_sent_user_id stays unset.
        repeat(3) { assertTrue("user_id=7" in post("user_id")) }
        Thread.sleep(1700)
        assertNull(posts.poll())
        assertNull(prefs.getString("last_sent_user_id", null))
    }

    @Test
    fun dataMessagePostsNotificationThatOpensItsLink() {
        val dir = File(Environment.getExternalStorageDirectory(), "Android/media/com.solvevia.app/audio/notification")
        // A stored sound whose number matches the channel important_channel_3.
        File(dir.apply { mkdirs() }, "notification_sound_3.mp3").writeText("mp3")
        files["/sale.png"] = png()
        // FileProvider is registered so the channel sound can be a content URI.
        Robolectric.setupContentProvider(FileProvider::class.java) // as the manifest declares it
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        service.onMessageReceived(
            message(
                "title" to "Sale", "body" to "Half price", "channel_id" to "important_channel_3",
                "image" to server.url("/sale.png").toString(), "click_action" to "http://localhost:18080/sale", "fetch_config" to "yes"
            )
        )
        // The picture is downloaded in the background before posting, so the wait idles until the
        // notification appears.
        waitUntil { notifications.size() == 1 }
        val posted = notifications.allNotifications.single()
        assertEquals("Sale", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("important_channel_3", posted.channelId)
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE))
        val played = manager.getNotificationChannel("important_channel_3").sound
        assertEquals("content", played.scheme) // a file URI may not leave the app
        assertEquals("mp3", app.contentResolver.openInputStream(played)!!.reader().readText())
        // A tap opens MainActivity with click_action and fetch_config carried over; the string
        // "yes" arrives as boolean true.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("http://localhost:18080/sale", tap.getStringExtra("click_action"))
        assertTrue(tap.getBooleanExtra("fetch_config", false))

        // A PING message posts no notification.
        service.onMessageReceived(message("type" to "PING"))
        assertEquals(1, notifications.size())
        Thread.sleep(2) // a new millisecond: the notification id
        service.onMessageReceived(message("title" to "News"))
        // Without a channel_id, important_channel is used, with the default notification sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), manager.getNotificationChannel("important_channel").sound)
    }
}
