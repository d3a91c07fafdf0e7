/*
 * Keeps this device's FCM token registered with the site's REST endpoint, posting it with device,
 * app and OS details only when something has changed since the last successful post. The three
 * public entry points read the stored FCM_TOKEN and USER_ID from one preferences file and call
 * sendTokenToServer. That call posts on an IO coroutine, making up to three attempts. On success
 * its callback writes the token, app version, OS string and user id under the last_sent keys, and
 * maybeSendOnAppStart compares against those keys on the next start.
 */
package com.solvevia.app

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object TokenManager {

    /**
     * This one file holds both the FCM_TOKEN/USER_ID values and the last-sent baseline keys below.
     */
    private const val PREFS = "woo_user_app_prefs"
    private const val TAG = "FCM"

    // Track last-sent context so we only POST when needed
    private const val KEY_LAST_TOKEN = "last_sent_token"
    private const val KEY_LAST_APP_VER = "last_sent_app_version"
    private const val KEY_LAST_ANDROID_VER = "last_sent_android_version"
    private const val KEY_LAST_USER_ID = "last_sent_user_id"

    // Reuse a single OkHttpClient
    private val httpClient: OkHttpClient by lazy { OkHttpClient() }

    // ----------------------- URL & Device Info -----------------------

    private fun getServerUrl(context: Context): String {
        val base = context.getString(R.string.website_url).trim().removeSuffix("/")
        return "$base/wp-json/wooapp/v1/update_fcm_token/"
    }

    /** Returns the brand (e.g., "Samsung"). Capitalizes first letter if needed. */
    private fun getDeviceBrand(): String {
        val m = Build.MANUFACTURER?.trim().orEmpty()
        val b = Build.BRAND?.trim().orEmpty()
        // The manufacturer wins, and the brand is used only when the manufacturer is blank.
        val brand = if (m.isNotEmpty()) m else b
        // For example, "samsung" becomes "Samsung". An empty result stays empty.
        return if (brand.isNotEmpty()) brand.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } else brand
    }

    /** Returns the model (e.g., "Galaxy A55"). */
    private fun getDeviceModel(): String {
        return Build.MODEL.orEmpty().trim()
    }

    /**
     * Optional human-friendly pretty string: "Brand Model" but avoids duplicating
     * brand if the model already starts with it (case-insensitive).
     */
    private fun getDeviceModelPretty(brand: String, model: String): String {
        if (brand.isEmpty()) return model
        if (model.isEmpty()) return brand
        val modelLc = model.lowercase()
        val brandLc = brand.lowercase()
        // For example, brand "Samsung" with model "SM-A556B" gives "Samsung SM-A556B", while model
        // "samsung galaxy" is returned unchanged.
        return if (modelLc.startsWith(brandLc)) model else "$brand $model"
    }

    /** App versionName (e.g., "1.6.5"). */
    private fun getAppVersion(context: Context): String {
        return try {
            // A failure or null versionName yields "". That "" is stored as the baseline and
            // compared as an ordinary string on the next start.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    /** App display name (from labelRes) or packageName fallback. */
    private fun getAppName(context: Context): String {
        return try {
            val labelRes = context.applicationInfo.labelRes
            // A labelRes of 0 means there is no label resource, so the package name is used.
            if (labelRes != 0) context.getString(labelRes) else context.packageName
        } catch (_: Exception) {
            context.packageName
        }
    }

    /** Human-friendly Android version (e.g., "Android 15"). */
    private fun getAndroidVersionPretty(): String {
        val release = Build.VERSION.RELEASE?.trim().orEmpty()
        val codename = Build.VERSION.CODENAME?.trim().orEmpty()
        return when {
            // A release of "0" is skipped. A codename of "REL" marks a release build, so the
            // codename is skipped too. The last fallback is the SDK number, for example "Android
            // 35".
            release.isNotEmpty() && release != "0" -> "Android $release"
            codename.isNotEmpty() && codename != "REL" -> "Android $codename"
            else -> "Android ${Build.VERSION.SDK_INT}"
        }
    }

    // ----------------------- Upsert decision logic -----------------------

    /**
     * Call on every app start. If token/user/app/OS changed since last POST,
     * upsert now; otherwise skip. (Install case: no last_sent_token yet.)
     */
    fun maybeSendOnAppStart(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // With no stored token nothing is posted and no baseline is written.
        val token = prefs.getString("FCM_TOKEN", null) ?: return
        val userId = prefs.getString("USER_ID", null) // may be null

        val currentAppVersion = getAppVersion(context)
        val currentAndroidVer = getAndroidVersionPretty()

        val lastToken = prefs.getString(KEY_LAST_TOKEN, null)
        val lastApp   = prefs.getString(KEY_LAST_APP_VER, null)
        val lastOS    = prefs.getString(KEY_LAST_ANDROID_VER, null)
        val lastUser  = prefs.getString(KEY_LAST_USER_ID, null)

        // The first matching case wins, so a changed token plus a new app version reports only
        // "token_refresh". Whatever the reason, every baseline field is rewritten on success. The
        // user check treats null and "" as equal, so a logged-out state never triggers a post by
        // itself.
        val reason = when {
            lastToken == null -> "install" // no baseline yet
            lastToken != token -> "token_refresh" // a refreshed token that was never sent
            // A missing app-version baseline does not count as a change. The same holds for the OS
            // check below.
            lastApp != null && lastApp != currentAppVersion -> "app_version_change"
            lastOS != null && lastOS != currentAndroidVer -> "android_version_change"
            (lastUser ?: "") != (userId ?: "") -> "user_id" // user login/logout
            else -> null
        }

        if (reason != null) {
            // The baseline is written only in onSuccess, so a failed post leaves the old values in
            // place and the next start tries again.
            sendTokenToServer(context, token, userId, reason) {
                prefs.edit {
                    putString(KEY_LAST_TOKEN, token)
                    putString(KEY_LAST_APP_VER, currentAppVersion)
                    putString(KEY_LAST_ANDROID_VER, currentAndroidVer)
                    putString(KEY_LAST_USER_ID, userId)
                }
            }
        } else {
            Log.d(TAG, "No FCM upsert needed on start (no changes).")
        }
    }

    /**
     * Call when user logs in (userId available). Upserts because last_sent_user_id will change.
     */
    fun onUserIdReceived(context: Context, userId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Persist user id immediately
        prefs.edit { putString("USER_ID", userId) }

        // USER_ID is already stored even when no token exists yet. Once a token arrives, the next
        // start sees the user differ from last_sent_user_id and posts.
        val token = prefs.getString("FCM_TOKEN", null) ?: return
        // This posts every time, without comparing against the baseline.
        sendTokenToServer(context, token, userId, reason = "user_id") {
            // These values are read when the post succeeds, on the IO thread that runs the
            // callback.
            val currentAppVersion = getAppVersion(context)
            val currentAndroidVer = getAndroidVersionPretty()
            prefs.edit {
                putString(KEY_LAST_TOKEN, token)
                putString(KEY_LAST_APP_VER, currentAppVersion)
                putString(KEY_LAST_ANDROID_VER, currentAndroidVer)
                putString(KEY_LAST_USER_ID, userId)
            }
        }
    }

    /**
     * Call when FCM issues a fresh token. Will upsert with reason=token_refresh.
     */
    fun onFcmTokenRefreshed(context: Context, token: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The token is saved before posting. If the post fails, the next maybeSendOnAppStart finds
        // it differs from last_sent_token and retries as "token_refresh".
        prefs.edit { putString("FCM_TOKEN", token) }

        val userId = prefs.getString("USER_ID", null)
        sendTokenToServer(context, token, userId, reason = "token_refresh") {
            val currentAppVersion = getAppVersion(context)
            val currentAndroidVer = getAndroidVersionPretty()
            prefs.edit {
                putString(KEY_LAST_TOKEN, token)
                putString(KEY_LAST_APP_VER, currentAppVersion)
                putString(KEY_LAST_ANDROID_VER, currentAndroidVer)
                putString(KEY_LAST_USER_ID, userId)
            }
        }
    }

    // ----------------------- POST implementation -----------------------

    private fun sendTokenToServer(
        context: Context,
        token: String,
        userId: String?,
        reason: String,
        onSuccess: () -> Unit
    ) {
        // The method returns right away. The request and onSuccess both run later on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            val brand = getDeviceBrand()
            val model = getDeviceModel()
            val appVersion = getAppVersion(context)
            val appName = getAppName(context)
            val androidVer = getAndroidVersionPretty()
            val prettyModel = getDeviceModelPretty(brand, model)

            // With userId null, the log shows "N/A".
            Log.d(TAG, "Posting FCM token ($reason). device=$prettyModel, app=$appVersion, os=$androidVer, user=${userId ?: "N/A"}")

            // Try up to 3 times (basic backoff)
            repeat(3) { attempt ->
                val formBody = FormBody.Builder().apply {
                    // The form body is rebuilt on each attempt, with the same field values every
                    // time.
                    add("token", token)
                    add("device_brand", brand)              // == Build.MANUFACTURER/BRAND (e.g., Samsung)
                    add("device_model", model)              // == Build.MODEL (e.g., Galaxy A55)
                    add("app_version", appVersion)
                    add("app_name", appName)                // labelRes or packageName fallback
                    add("android_ver", androidVer)          // e.g., "Android 15"
                    add("reason", reason)                   // token_refresh | user_id | app_version_change | android_version_change | install
                    // user_id is sent only when non-empty. The X-User-ID header below follows the
                    // same rule.
                    if (!userId.isNullOrEmpty()) add("user_id", userId)
                }.build()

                val builder = Request.Builder()
                    .url(getServerUrl(context))
                    .post(formBody)
                if (!userId.isNullOrEmpty()) {
                    builder.addHeader("X-User-ID", userId)
                }
                val request = builder.build()

                // A non-2xx response and a thrown exception both fall through to the delay and the
                // next attempt. After the third failure onSuccess is never called.
                try {
                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            Log.d(TAG, "FCM upsert OK ($reason)")
                            onSuccess()
                            // Returning from launch ends the whole coroutine, which skips the
                            // remaining attempts and the delay.
                            return@launch
                        } else {
                            // Any error body is read only so it can be logged.
                            val body = response.body?.string()
                            Log.e(TAG, "FCM upsert failed ($reason, attempt=$attempt): $body")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "FCM upsert error ($reason, attempt=$attempt): ${e.message}")
                }
                // The pause is a fixed 1500 ms and does not grow. It also runs after the third
                // failed attempt, so the coroutine ends about 1.5 s after its last request.
                delay(1500L) // simple backoff
            }
        }
    }
}
