/*
 * Keeps string settings in private SharedPreferences, fills them from a JSON endpoint whose
 * address comes from a string resource, and keeps a folder of notification sound files matched to
 * the list the server sends. init must run before any other call, because every method reads or
 * writes prefs. fetchRemoteConfig works on OkHttp's background thread: it stores each top-level
 * JSON key, stamps the fetch time, starts the sound downloads, deletes stale sounds, then posts
 * one outcome to the main thread. Each sound file's last saved URL is kept in the same
 * preferences, so a URL that has not changed is not downloaded again.
 */
package com.solvevia.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object AppConfigManager {
    private const val PREFS_NAME = "woo_user_app_config"
    /**
     * Calling any method before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun setConfig(key: String, value: String) {
        prefs.edit { putString(key, value) }
    }

    fun getConfig(key: String, default: String = ""): String =
        prefs.getString(key, default) ?: default

    fun getBoolean(key: String, default: Boolean = false): Boolean =
        prefs.getString(key, if (default) "yes" else "no") == "yes"

    fun getConfigUrl(context: Context): String {
        val baseUrl = context.getString(R.string.website_url).trim().removeSuffix("/")
        return "$baseUrl/wp-json/wooapp/v1/user_app_config"
    }

    fun clearAllConfig() {
        prefs.edit { clear() }
    }

    fun fetchRemoteConfig(
        context: Context,
        onSuccess: () -> Unit,
        onFailure: (() -> Unit)? = null,
        onInvalid: ((String, String) -> Unit)? = null
    ) {
        val url = getConfigUrl(context)
        val request = Request.Builder().url(url).build()
        val client = OkHttpClient()

        // enqueue returns at once, and the callbacks run off the main thread, so each outcome is
        // posted to the main looper for callers that update the UI.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post { onFailure?.invoke() }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The body can be read only once, so every later check uses this string.
                    val bodyString = response.body?.string()

                    // Check for error response like "rest_no_route"
                    if (bodyString?.contains("\"code\":\"rest_no_route\"") == true) {
                        Handler(Looper.getMainLooper()).post { onFailure?.invoke() }
                        return
                    }

                    // Ensure it's a JSON response
                    val contentType = response.header("Content-Type")
                    // The check uses contains, so "application/json; charset=UTF-8" passes; a
                    // missing header becomes "" and fails.
                    if (!contentType.orEmpty().contains("application/json") ||
                        bodyString.isNullOrBlank()
                    ) {
                        Handler(Looper.getMainLooper()).post {
                            onInvalid?.invoke("Something went wrong!", "Invalid server response")
                        }
                        return
                    }

                    // A body that is not a JSON object, such as an array, throws here and ends in
                    // onInvalid through the catch below.
                    val json = JSONObject(bodyString)
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = json.get(key)
                        // Nested objects and arrays are saved as JSON text and numbers as their
                        // digits; keys that are absent from this response keep the values from
                        // earlier fetches.
                        setConfig(key, value.toString())
                    }

                    // This is stored as a Long, so it is read with getLong and not getConfig.
                    prefs.edit { putLong("last_config_fetch_time", System.currentTimeMillis()) }

                    val soundsArray = json.optJSONArray("notification_sounds")
                    val latestFileNames = mutableListOf<String>()
                    if (soundsArray != null && soundsArray.length() > 0) {
                        for (i in 0 until soundsArray.length()) {
                            val soundObj = soundsArray.getJSONObject(i)
                            val fileUrl = soundObj.optString("file_url")
                            if (fileUrl.isNotEmpty()) {
                                val cleanUrl = fileUrl.substringBefore("?")
                                val fileName = cleanUrl.substringAfterLast("/")
                                latestFileNames.add(fileName)
                                // The download runs asynchronously, so onSuccess can fire before
                                // the files are written.
                                maybeDownloadNotificationSound(context, fileUrl, fileName)
                            }
                        }
                    }
                    // This runs even when the list is absent or empty, and then removes every
                    // notification_sound_ file.
                    deleteUnusedNotificationSounds(context, latestFileNames)

                    Handler(Looper.getMainLooper()).post { onSuccess() }
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        onInvalid?.invoke("Something went wrong!", "Invalid server response")
                    }
                }
            }
        })
    }

    private fun getMediaNotificationDir(context: Context): File {
        val packageName = context.packageName
        val dir = File(
            Environment.getExternalStorageDirectory(),
            "Android/media/$packageName/audio/notification"
        )
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getLastDownloadedSoundUrl(fileName: String): String? =
        prefs.getString("notification_sound_url_$fileName", null)

    private fun setLastDownloadedSoundUrl(fileName: String, url: String) =
        prefs.edit { putString("notification_sound_url_$fileName", url) }

    private fun removeLastDownloadedSoundUrl(fileName: String) =
        prefs.edit { remove("notification_sound_url_$fileName") }

    private fun maybeDownloadNotificationSound(context: Context, url: String, fileName: String) {
        // Only the URL is compared; whether the file still exists is not checked.
        if (getLastDownloadedSoundUrl(fileName) == url) return

        try {
            val dir = getMediaNotificationDir(context)
            val existingFile = File(dir, fileName)
            // The old file is removed first; if the download then fails, no URL is recorded, so
            // the next fetch tries again.
            if (existingFile.exists()) existingFile.delete()
        } catch (_: Exception) {
        }

        val request = Request.Builder().url(url).build()
        OkHttpClient().newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {}
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                if (response.isSuccessful) {
                    val bytes = response.body?.bytes() ?: return
                    try {
                        val dir = getMediaNotificationDir(context)
                        val file = File(dir, fileName)
                        file.writeBytes(bytes)
                        // The URL is recorded only after the write succeeds, so a failed write is
                        // retried on the next fetch.
                        setLastDownloadedSoundUrl(fileName, url)
                        Log.d("AppConfigManager", "Downloaded and saved $fileName from $url")
                    } catch (e: Exception) {
                        Log.e("AppConfigManager", "Error writing $fileName", e)
                    }
                } else response.close()
            }
        })
    }

    private fun deleteUnusedNotificationSounds(context: Context, validFileNames: List<String>) {
        try {
            val dir = getMediaNotificationDir(context)
            val files = dir.listFiles() ?: return
            for (file in files) {
                // Only files with this prefix are touched, and they are matched by bare file name.
                if (file.name.startsWith("notification_sound_") && file.name !in validFileNames) {
                    file.delete()
                    // Dropping the record means the file is downloaded again if the server lists
                    // it later.
                    removeLastDownloadedSoundUrl(file.name)
                }
            }
        } catch (_: Exception) {
        }
    }
}
