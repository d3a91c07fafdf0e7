/*
 * Turns Firebase data messages into high-priority notifications that open MainActivity. A "ping"
 * message only calls TokenManager; any other message has its title, body, image URL, click action
 * and channel id read from the data map. The image, if given, is downloaded on a background thread
 * before sendNotification creates the channel, picks a sound and posts. A channel id with a suffix
 * after "important_channel_" selects a matching sound file in the app's external media folder,
 * otherwise the default notification tone. New tokens are saved to shared preferences, passed to
 * TokenManager and followed by a subscription to the "all_users" topic.
 */
package com.solvevia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data

        /* ---------- ping ---------- */
        val type = data["type"]?.lowercase()
        // The type is lowercased first, so "PING" also matches; a ping returns before any
        // notification is built.
        if (type == "ping") {
            TokenManager.maybeSendOnAppStart(this)
            return
        }

        /* ---------- notification fields ---------- */
        val title     = data["title"] ?: "New Notification"
        val body      = data["body"]  ?: ""
        val imageUrl  = data["image"]
        val action    = data["click_action"]

        /* channelId may be important_channel  *or*  important_channel_<versionCode> */
        val channelId     = data["channel_id"] ?: "important_channel"
        // For example "important_channel_42" gives "42", while plain "important_channel" gives
        // null and so the default sound.
        val versionCode   = extractVersionCodeFromChannelId(channelId)

        if (!imageUrl.isNullOrEmpty()) {
            // The download runs on a one-off executor so this method returns without waiting; the
            // notification is posted from that thread, with a null bitmap if the download failed.
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                val bitmap = getBitmapFromUrl(imageUrl)
                sendNotification(title, body, action, channelId, versionCode, bitmap, data)
            }
            executor.shutdown() // its thread ends once the download is done
        } else {
            sendNotification(title, body, action, channelId, versionCode, null, data)
        }
    }

    /* ---------- helper: extract version code ---------- */
    private fun extractVersionCodeFromChannelId(channelId: String?): String? {
        if (channelId == null) return null
        // 18 is the length of "important_channel_", so exactly that prefix with nothing after it
        // yields null.
        return if (channelId.startsWith("important_channel_") && channelId.length > 18)
            channelId.substring(18)      //  <version> part
        else null
    }

    private fun sendNotification(
        title: String,
        messageBody: String,
        clickActionUrl: String?,
        channelId: String,
        versionCode: String?,
        imageBitmap: Bitmap?,
        data: Map<String, String>
    ) {
        // The truncated clock value is both the PendingIntent request code and the notification
        // id, so notifications posted in different milliseconds neither replace each other nor
        // share one updated intent.
        val requestCode = System.currentTimeMillis().toInt()

        val activityIntent = Intent(this, MainActivity::class.java).apply {
            // Clearing the task makes MainActivity start fresh with these extras rather than
            // resume an existing stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (!clickActionUrl.isNullOrBlank()) putExtra("click_action", clickActionUrl)
            // Only the exact string "yes" sets the flag.
            if (data["fetch_config"] == "yes") putExtra("fetch_config", true)
        }

        val pendingIntent = PendingIntent.getActivity(
            this, requestCode, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        /* ----- channel creation ----- */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel keeps the sound it was first created with, so creating it again under
            // the same id does not change the sound; a different sound needs a different channel
            // id.
            val soundUri = getCustomSoundUri(this, channelId, versionCode)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val ch = NotificationChannel(
                channelId,
                "Important Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "High priority notifications"
                enableLights(true)
                enableVibration(true)
                setSound(soundUri, audioAttributes)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }

        /* ---------- build notification ---------- */
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.notification_accent_color))
            .setContentTitle(title)
            .setContentText(messageBody)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // The builder's sound only takes effect below Android 8; from then on the channel's sound
        // is used.
        notificationBuilder.setSound(getCustomSoundUri(this, channelId, versionCode))

        if (imageBitmap != null) {
            // In the expanded picture view the app icon replaces the downloaded image as the large
            // icon.
            val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_large_notification_icon)
            notificationBuilder.setLargeIcon(imageBitmap)
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(imageBitmap)
                        .bigLargeIcon(largeIcon)
                )
        } else {
            // With no image, the app icon is the large icon and the body becomes expandable text.
            notificationBuilder.setLargeIcon(
                BitmapFactory.decodeResource(resources, R.drawable.ic_large_notification_icon)
            ).setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
        }

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same millisecond-based id as the PendingIntent, so each notification gets its own
        // slot.
        nm.notify(requestCode, notificationBuilder.build())
    }

    /* ---------- sound helper ---------- */
    private fun getCustomSoundUri(
        context: Context,
        channelId: String,
        versionCode: String?
    ): Uri {
        // fallback for plain "important_channel"
        if (channelId == "important_channel" || versionCode.isNullOrEmpty()) {
            // The default tone is used for the plain channel or when no version could be
            // extracted.
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }

        val soundFileName = "notification_sound_$versionCode.mp3"
        val soundDir = File(
            Environment.getExternalStorageDirectory(),
            "Android/media/${context.packageName}/audio/notification"
        )
        // listFiles returns null when the folder is missing or unreadable, which falls through to
        // the default tone.
        val soundFile = soundDir.listFiles()?.firstOrNull { it.name == soundFileName }

        // A file URI may not leave the app (Android 7+): the file goes out through the app's
        // FileProvider, readable by the system UI that plays it.
        return if (soundFile != null && soundFile.exists()) {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", soundFile).also {
                // The grant lets the system UI package read the file through the content URI.
                context.grantUriPermission("com.android.systemui", it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
    }

    /* ---------- helper: bitmap download ---------- */
    companion object {
        /**
         * Returns null on any exception, such as a malformed URL or a failed connection;
         * decodeStream also returns null for data that is not an image.
         */
        fun getBitmapFromUrl(imageUrl: String): Bitmap? {
            return try {
                val url = URL(imageUrl)
                (url.openConnection() as HttpURLConnection).run {
                    doInput = true
                    connect()
                    // The finally block disconnects even when decoding throws.
                    try { inputStream.use { BitmapFactory.decodeStream(it) } } finally { disconnect() }
                }
            } catch (e: Exception) { null }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is saved locally before TokenManager is told about it.
        storeToken(token)

        TokenManager.onFcmTokenRefreshed(this, token)
        FirebaseMessaging.getInstance().subscribeToTopic("all_users")
    }

    private fun storeToken(token: String) {
        // apply writes the preference asynchronously, and a later token overwrites the stored one.
        val prefs = getSharedPreferences("woo_user_app_prefs", MODE_PRIVATE)
        prefs.edit().putString("FCM_TOKEN", token).apply()
    }
}
