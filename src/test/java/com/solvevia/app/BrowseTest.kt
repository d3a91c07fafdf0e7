/*
 * Exercises MainActivity's browsing under Robolectric against MockSite's local server: link
 * routing, given links, pull-to-refresh, back handling, uploads, downloads, page permissions and
 * the JavaScript bridge. Each test builds a fresh activity through main(), reaches the WebView's
 * clients through its shadow and calls their callbacks directly. It then checks the activities
 * started, toasts, dialogs or stored preferences. Config flags set through
 * AppConfigManager.setConfig turn features on. Most are set before main() builds the activity, but
 * enable_upload takes effect when set after it, at the moment the chooser opens.
 */
package com.solvevia.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.VibratorManager
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class BrowseTest : MockSite() {

    /**
     * Same host and port MockSite serves on, so these URLs are the ones the tests treat as
     * in-site.
     */
    private val site = "http://localhost:18080/"

    /**
     * A main-frame GET with a gesture and no headers, so shouldOverrideUrlLoading judges by the
     * URL alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun linksStayInSiteOrGoToOtherApps() {
        val main = main().get()
        val web = webView(main)
        val client = shadowOf(web).webViewClient
        // Mixed content must not be allowed always.
        assertNotEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, web.settings.mixedContentMode)
        val topBar = main.findViewById<ProgressBar>(R.id.top_progress_bar)
        // Hidden first, so the next check proves that an in-site load shows the bar.
        topBar.visibility = View.GONE
        // False means the WebView loads the in-site URL itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("${site}shop/cart")))
        assertEquals(View.VISIBLE, topBar.visibility)
        // Reaching progress 100 hides the bar again.
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, topBar.visibility)

        // An intent: link is consumed and started with the package named in its fragment.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end")))
        // nextStartedActivity pops the oldest queued start, so each check after a single call sees
        // that call's intent.
        assertEquals("com.example.scan", shadowOf(main).nextStartedActivity.`package`)
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://x/#Intent;scheme=https;component=com.solvevia.app/.StatusActivity;end")))
        assertNull(shadowOf(main).nextStartedActivity.component) // no page opens the app's own screens
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:shop@example.com")))
        assertEquals("mailto:shop@example.com", shadowOf(main).nextStartedActivity.dataString)
        // Another host, the same host over https, and the same host on another port all count as
        // outside; each goes to a non-browser app through FLAG_ACTIVITY_REQUIRE_NON_BROWSER.
        for (outside in listOf("https://example.com/a", "https://localhost:18080/", "http://localhost:9999/")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(outside)))
            val sent = shadowOf(main).nextStartedActivity
            assertEquals(outside, sent.dataString)
            assertTrue(sent.flags and Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER != 0)
        }

        // From here startActivity throws ActivityNotFoundException when nothing resolves the
        // intent.
        shadowOf(app).checkActivities(true) // no app takes them
        // With no app for it, an outside https link falls back to loading in the WebView, while
        // mailto is still consumed.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.com/a")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:shop@example.com")))
    }

    @Test
    fun givenLinksOpenInSiteOrElsewhere() {
        // A click_action extra on the launching intent becomes the first URL loaded.
        val controller = main(Intent(app, MainActivity::class.java).putExtra("click_action", "${site}product/1"))
        val main = controller.get()
        assertEquals("${site}product/1", shadowOf(webView(main)).lastLoadedUrl)
        // An outside data URI delivered to the running activity goes to another app.
        controller.newIntent(Intent().setData(Uri.parse("https://example.com/x")))
        assertEquals("https://example.com/x", shadowOf(main).nextStartedActivity.dataString)
        shadowOf(app).checkActivities(true)
        // With no handler, an outside click_action ends in this toast instead.
        controller.newIntent(Intent().putExtra("click_action", "https://example.com/y"))
        assertEquals("No browser found to handle the link", ShadowToast.getTextOfLatestToast())
        // Offline, even an in-site click_action opens the no_internet status screen rather than
        // loading.
        online(false)
        controller.newIntent(Intent().putExtra("click_action", "${site}product/2"))
        assertEquals("no_internet", shadowOf(main).nextStartedActivity.getStringExtra("type"))
    }

    @Test
    fun pullToRefreshReloadsOnlyWhenEnabledAndAtTop() {
        // Pull-to-refresh starts disabled while its flag is unset.
        assertFalse(main().get().findViewById<View>(R.id.swipe_refresh_layout).isEnabled)
        AppConfigManager.setConfig("enable_pull_to_refresh", "yes")
        val main = main().get()
        val web = webView(main)
        val swipe = main.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
        assertTrue(swipe.isEnabled)
        // SwipeRefreshLayout keeps its listener private, so reflection fetches it to fire a
        // refresh without a gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        // Online, one refresh reloads the page once.
        assertEquals(1, shadowOf(web).reloadInvocations)
        online(false)
        // Offline, a refresh opens the no_internet screen instead.
        refresh.onRefresh()
        assertEquals("no_internet", shadowOf(main).nextStartedActivity.getStringExtra("type"))
        // canChildScrollUp follows the WebView's scrollY, so the pull only starts at the top: 40
        // blocks it, 0 allows it.
        web.scrollY = 40
        assertTrue(swipe.canChildScrollUp())
        web.scrollY = 0
        assertFalse(swipe.canChildScrollUp())
    }

    @Test
    fun backGoesBackThenAsksBeforeClosing() {
        // With the exit popup on, back first walks WebView history, then asks.
        AppConfigManager.setConfig("enable_exit_popup", "yes")
        val main = main().get()
        val web = webView(main)
        shadowOf(web).setCanGoBack(true)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)

        // After a page finishes at the site root, back shows the exit dialog even though the
        // shadow still reports canGoBack.
        shadowOf(web).webViewClient.onPageFinished(web, site)
        main.onBackPressedDispatcher.onBackPressed()
        val no = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(View.VISIBLE, no.visibility)
        no.performClick()
        // waitUntil idles the main looper between checks, letting the dismissal run.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        // The negative button keeps the activity open.
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { main.isFinishing }

        // With the popup off, back from the home page finishes at once.
        AppConfigManager.setConfig("enable_exit_popup", "no")
        val other = main().get()
        shadowOf(webView(other)).webViewClient.onPageFinished(webView(other), site)
        other.onBackPressedDispatcher.onBackPressed()
        assertTrue(other.isFinishing)
    }

    @Test
    fun uploadHandsPickedFileOrNullToPage() {
        val main = main().get()
        val web = webView(main)
        val chrome = shadowOf(web).webChromeClient
        // Minimal chooser params; createIntent supplies the GET_CONTENT intent that the app wraps
        // in a chooser.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Starts non-null, so the later null check proves that a cancel really delivers null.
        var picked: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>> { picked = it }
        // Uploads off: false tells the WebView the app is not handling the callback.
        assertFalse(chrome.onShowFileChooser(web, callback, params))

        AppConfigManager.setConfig("enable_upload", "yes")
        assertTrue(chrome.onShowFileChooser(web, callback, params))
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The picked URI comes back through the activity result and reaches the callback as a
        // one-element array.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertEquals("content://files/1", picked!!.single().toString())
        chrome.onShowFileChooser(web, callback, params)
        // A cancelled pick still answers the callback, with null.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun downloadIsNamedFromHeaderElseUrl() {
        // Without enable_download the WebView gets no download listener at all.
        assertNull(shadowOf(webView(main().get())).downloadListener)
        AppConfigManager.setConfig("enable_download", "yes")
        val listener = shadowOf(webView(main().get())).downloadListener
        // A Content-Disposition filename wins over the URL.
        listener.onDownloadStart("${site}files/a.pdf", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 9)
        assertEquals("Downloading File: report.pdf", ShadowToast.getTextOfLatestToast())
        // With no header, the name is the URL's last path segment without its query: a.pdf?v=2
        // gives a.pdf.
        listener.onDownloadStart("${site}files/a.pdf?v=2", "UA", null, "application/pdf", 9)
        assertEquals("Downloading File: a.pdf", ShadowToast.getTextOfLatestToast())
        // Both downloads were queued with DownloadManager.
        assertEquals(2, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    /**
     * Fake page request that records the app's answer: null until answered, then true for grant or
     * false for deny.
     */
    private class PageRequest(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        var granted: Boolean? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>?) { granted = true }
        override fun deny() { granted = false }
    }

    @Test
    fun pagePermissionsFollowAndroidPermissions() {
        val main = main().get()
        val chrome = shadowOf(webView(main)).webChromeClient
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        val answers = mutableListOf<Boolean>()
        // Location prompts from other origins are answered false without asking Android.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com/") { _, allow, _ -> answers += allow }
        assertNull(shadowOf(main).lastRequestedPermission) // other sites are refused at once
        chrome.onGeolocationPermissionsShowPrompt(site) { _, allow, _ -> answers += allow }
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        // Denying the Android permission answers the waiting in-site prompt false as well.
        main.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), denied)
        assertEquals(listOf(false, false), answers)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission held, the app checks location settings before answering.
        chrome.onGeolocationPermissionsShowPrompt(site) { _, allow, _ -> answers += allow }
        waitUntil { answers.size == 3 } // location settings checked; no Play services here, so denied
        assertFalse(answers[2])

        val camera = PageRequest(site, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Video capture maps to the CAMERA permission.
        chrome.onPermissionRequest(camera)
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        main.onRequestPermissionsResult(4001, arrayOf(Manifest.permission.CAMERA), denied)
        assertEquals(false, camera.granted)
        // Microphone already granted, so the audio request is granted at once without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = PageRequest(site, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(mic)
        assertEquals(true, mic.granted)
        // Another origin is denied even though the permission is held.
        val foreign = PageRequest("https://example.com", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(foreign)
        assertEquals(false, foreign.granted)
    }

    @Test
    fun javascriptBridgeLogsInToastsAndVibrates() {
        // The app's preferences, seeded with a token so that a login can be posted.
        val prefs = app.getSharedPreferences("woo_user_app_prefs", 0)
        prefs.edit().putString("FCM_TOKEN", "tok").commit()
        val web = webView(main().get())
        val bridge = shadowOf(web).getJavascriptInterface("AndroidInterface") as MainActivity.WebViewInterface
        // onPageStarted records the page whose origin the bridge checks; here it is the site's own
        // account page.
        shadowOf(web).webViewClient.onPageStarted(web, "${site}my-account", null)
        bridge.onUserLoggedIn("42")
        assertEquals("42", prefs.getString("USER_ID", null))
        // A login stores the id and posts it with reason user_id.
        assertTrue("user_id=42" in post("user_id"))
        shadowOf(web).webViewClient.onPageStarted(web, "https://example.com/", null)
        bridge.onUserLoggedIn("99") // pages of other sites don't reach the bridge
        assertEquals("42", prefs.getString("USER_ID", null))
        // Back on the site, so the toast and vibrate calls are accepted.
        shadowOf(web).webViewClient.onPageStarted(web, site, null)
        bridge.showToast("Added to cart")
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast())
        bridge.vibrate(200)
        // The duration passes through in milliseconds: 200 in, 200 vibrated.
        assertEquals(200L, shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator).milliseconds)
    }
}
