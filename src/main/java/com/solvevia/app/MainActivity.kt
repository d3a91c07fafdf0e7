/*
 * Shows the site's pages in a WebView and decides for each navigation whether a link stays in the
 * WebView or is handed to another app. Remote configuration from AppConfigManager is fetched on
 * start, on a repeating main-thread timer and on request by intent extra. After each fetch,
 * applyDynamicConfig re-reads the flags that switch pull-to-refresh, the exit dialog, downloads
 * and the redirect to StatusActivity for an update or maintenance. Web requests for location,
 * camera and microphone are held in fields while the runtime permission or location settings
 * dialog is open, then answered in onRequestPermissionsResult or onActivityResult. A JavaScript
 * bridge lets pages of the site store a user id, show toasts and vibrate.
 */
package com.solvevia.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.location.SettingsClient
import java.util.regex.Pattern

class MainActivity : AppCompatActivity() {

    /**
     * Capture requests from the page wait here while the runtime permission dialog is open. Only
     * one of each kind is kept, so a second request made before the answer replaces the first.
     */
    private var pendingCameraPermissionRequest: PermissionRequest? = null
    private var pendingMicPermissionRequest: PermissionRequest? = null
    private lateinit var webView: WebView
    private lateinit var settingsClient: SettingsClient
    private lateinit var centerProgressBar: ProgressBar
    private lateinit var topProgressBar: ProgressBar
    private lateinit var swipeRefreshLayout: CustomSwipeRefreshLayout
    /**
     * The location prompt's callback and origin are kept across the permission dialog and the
     * location settings resolution. They are cleared after a denial or after the settings result
     * arrives in onActivityResult.
     */
    private var geoCallback: GeolocationPermissions.Callback? = null
    private var geoOrigin: String? = null
    private var exitPopupCallback: OnBackPressedCallback? = null
    /**
     * Set from onPageStarted and onPageFinished. It is read by the back handler, by the
     * reload_last_url action and by the bridge's site check.
     */
    private var currentUrl: String? = null
    /**
     * The WebView waits for exactly one answer per chooser callback, so the field is cleared as
     * soon as a value is delivered.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var preferences: SharedPreferences
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    private var isNetworkConnected = false
    /**
     * The launcher is registered in a field initializer because activity result launchers must be
     * registered before the activity starts. Only the single URI in the result's data is returned.
     * A cancel or an empty result gives null, which tells the WebView the chooser was dismissed.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val results = if (result.resultCode == Activity.RESULT_OK && result.data?.data != null) {
                arrayOf(result.data!!.data!!)
            } else {
                null
            }
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }


    /**
     * These codes tell apart the results routed to onRequestPermissionsResult and
     * onActivityResult.
     */
    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
        private const val GPS_ENABLE_REQUEST_CODE = 2001
        private const val FILE_CHOOSER_REQUEST_CODE = 3001
        private const val MIC_PERMISSION_REQUEST_CODE = 4002
        private const val CAMERA_PERMISSION_REQUEST_CODE = 4001
    }

    /**
     * Runs on the main looper, so fetchConfigIfNeeded and its posting happen on the UI thread.
     */
    private val configFetchHandler = Handler(Looper.getMainLooper())
    /**
     * Each run checks for a due fetch and then reschedules itself with the interval read fresh, so
     * a changed interval takes effect from the next cycle. onStart posts it and onStop removes it.
     */
    private val configFetchRunnable = object : Runnable {
        override fun run() {
            fetchConfigIfNeeded()
            configFetchHandler.postDelayed(this, getFetchIntervalMillis())
        }
    }

    /**
     * The interval is configured in minutes, with a default of 360. A missing or non-numeric value
     * also gives 360. For example, "30" becomes 30 * 60 * 1000 = 1,800,000 ms, and 360 becomes
     * 21,600,000 ms, or six hours.
     */
    private fun getFetchIntervalMillis(): Long {
        val interval = AppConfigManager.getConfig("background_config_interval_minutes", "360")?.toLongOrNull() ?: 360L
        return interval * 60 * 1000L
    }

    /**
     * Setup order matters. The network callback, the views and the WebView's settings and clients
     * are all in place before the first URL loads. applyDynamicConfig runs last on the stored
     * config and may finish this activity at once for an update or maintenance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // The callback only flips isNetworkConnected. The screens below check connectivity through
        // NetworkUtils at the moment they need it.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                isNetworkConnected = true
            }

            override fun onLost(network: Network) {
                isNetworkConnected = false
            }
        }
        // Registered here and unregistered in onDestroy, so the pair spans the whole activity
        // lifetime.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        // Seeds the flag now, because onAvailable may arrive only later.
        isNetworkConnected = NetworkUtils.isConnectedToInternet(this)

        applyEdgeToEdgeFor(R.id.main_container)
        // This preferences file receives USER_ID from both the bridge and the auth token listener.
        preferences = getSharedPreferences("woo_user_app_prefs", Context.MODE_PRIVATE)
        initAuthTokenListener()
        settingsClient = LocationServices.getSettingsClient(this)
        centerProgressBar = findViewById(R.id.center_progress_bar)
        topProgressBar = findViewById(R.id.top_progress_bar)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        webView = findViewById(R.id.web_view)
        swipeRefreshLayout.setWebView(webView)
        // String.toBoolean is true only for "true", ignoring case. Any other resource value turns
        // that indicator off.
        val useCenterLoading = getString(R.string.use_center_loading_circle).toBoolean()
        val useTopProgressBar = getString(R.string.use_top_progress_bar).toBoolean()
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            allowFileAccess = true
            allowContentAccess = true
            setGeolocationEnabled(true)
            // An https page may not load http subresources in this WebView.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // A fixed user agent replaces the WebView's default one for every request.
            userAgentString =
                "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Mobile Safari/537.36"
        }
        // Pages reach the bridge as AndroidInterface. Each bridge method checks on its own whether
        // the current page belongs to the site.
        webView.addJavascriptInterface(WebViewInterface(this), "AndroidInterface")
        webView.webViewClient = object : WebViewClient() {
            // Only the center spinner is shown here. The top bar is driven by onProgressChanged.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                currentUrl = url
                if (useCenterLoading) centerProgressBar.visibility = View.VISIBLE
            }

            // Hides the spinner and ends any pull-to-refresh animation once a page is done,
            // whatever started the load.
            override fun onPageFinished(view: WebView?, url: String?) {
                currentUrl = url
                centerProgressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val requestUrl = request.url
                val urlString = requestUrl.toString().trim()
                // Trimming and removing a trailing slash lets a base written as ".../" and one
                // written without it compare the same way in isWithinBaseUrl.
                val baseUrl = getString(R.string.website_url).trim().removeSuffix("/")
                // The flags are read again here. The center spinner takes precedence, so at most
                // one indicator is shown per call.
                fun showLoading() {
                    val useCenter = getString(R.string.use_center_loading_circle).toBoolean()
                    val useTop = getString(R.string.use_top_progress_bar).toBoolean()
                    if (useCenter) centerProgressBar.visibility = View.VISIBLE
                    else if (useTop) { topProgressBar.progress = 0; topProgressBar.visibility = View.VISIBLE }
                }
                fun hideLoading() {
                    centerProgressBar.visibility = View.GONE
                    topProgressBar.visibility = View.GONE
                }
                if (urlString.startsWith("intent://")) {
                    runCatching {
                        // The page may not name the component that opens the link
                        val intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .apply { component = null; selector = null }
                        startActivity(intent)
                        hideLoading()
                        return true
                    }.onFailure {
                        return true
                    }
                }
                // The scheme is lowercased before comparison. A URL with no scheme gives null and
                // also takes the non-web branch.
                val scheme = requestUrl.scheme?.lowercase()
                if (scheme != "http" && scheme != "https") {
                    // Non-web schemes are never loaded in the WebView, even if no app handles them
                    return runCatching {
                        val intent = Intent(Intent.ACTION_VIEW, requestUrl)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                        startActivity(intent)
                        hideLoading()
                        true
                    }.getOrDefault(true)
                }
                // Same-site links load in the WebView with a loading indicator.
                val navigatingToBase = isWithinBaseUrl(urlString, baseUrl)
                if (navigatingToBase) {
                    showLoading()
                    return false
                }
                // From here on the URL is an http or https link outside the site.
                val externalIntent = Intent(Intent.ACTION_VIEW, requestUrl)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                // On API 30 and later, FLAG_ACTIVITY_REQUIRE_NON_BROWSER makes startActivity throw
                // when only browsers could open the link. A native app therefore opens it if one
                // exists, and otherwise the failure path lets the WebView load it. The return
                // inside runCatching is a non-local return from shouldOverrideUrlLoading.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    runCatching {
                        externalIntent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER)
                        startActivity(externalIntent)
                        hideLoading()
                        return true
                    }.onFailure {
                        showLoading()
                        return false
                    }
                    return false
                } else {
                    // Look for a non-browser app (other than this one) that can open the link
                    @Suppress("DEPRECATION")
                    val resolved = packageManager
                        .queryIntentActivities(externalIntent, PackageManager.MATCH_DEFAULT_ONLY)
                        .firstOrNull { resolveInfo ->
                            val pkg = resolveInfo.activityInfo?.packageName ?: return@firstOrNull false
                            // A candidate is skipped if it is this app or if its lowercased
                            // package name contains any of the listed browser substrings. The
                            // first remaining activity, in queryIntentActivities order, is used.
                            // Entries without activityInfo are skipped.
                            pkg != this@MainActivity.packageName &&
                                    !pkg.lowercase().let { p ->
                                        p.contains("android.browser") ||
                                                p.contains("chrome") ||
                                                p.contains("mozilla") ||
                                                p.contains("firefox") ||
                                                p.contains("opera") ||
                                                p.contains("microsoft.emmx") ||
                                                p.contains("brave") ||
                                                p.contains("duckduckgo") ||
                                                p.contains("yandex") ||
                                                p.contains("vivaldi") ||
                                                p.contains("samsung.android.browser") ||
                                                p.contains("android.webkit")
                                    }
                        }
                    // Pinning the package sends the link straight to that app without a chooser.
                    // isSuccess is true only when startActivity succeeded. On failure, false lets
                    // the WebView load the link, with the indicator shown.
                    return if (resolved != null) {
                        runCatching {
                            externalIntent.setPackage(resolved.activityInfo.packageName)
                            startActivity(externalIntent)
                            hideLoading()
                            true
                        }.onFailure {
                            showLoading()
                        }.isSuccess
                    } else {
                        showLoading()
                        false
                    }
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // The top bar tracks load progress and hides itself once progress reaches 100.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (useTopProgressBar) {
                    topProgressBar.progress = newProgress
                    topProgressBar.visibility =
                        if (newProgress < 100) View.VISIBLE else View.GONE
                }
            }
            // Origins other than the site's own are refused at once, with retain false so the
            // answer is not remembered. Without the runtime permission, the callback is parked and
            // the system dialog is shown. With it, the device location settings are checked next.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                if (!isSiteOrigin(origin)) {
                    callback?.invoke(origin, false, false)
                    return
                }
                val hasPermission = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

                if (!hasPermission) {
                    geoCallback = callback
                    geoOrigin = origin
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_PERMISSION_REQUEST_CODE
                    )
                } else {
                    checkAndPromptForGPS(origin, callback)
                }
            }
            // Work runs on the UI thread because permission dialogs and the grant or deny calls
            // touch the activity. Requests from other origins are denied. For capture requests, a
            // missing runtime permission is requested first and the request is parked until
            // onRequestPermissionsResult. Otherwise the request is granted with the resources it
            // asked for.
            override fun onPermissionRequest(request: PermissionRequest?) {
                runOnUiThread {
                    val activity = this@MainActivity
                    if (request == null) return@runOnUiThread
                    if (!isSiteOrigin(request.origin?.toString())) {
                        request.deny()
                        return@runOnUiThread
                    }
                    if (request.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true) {
                        if (ContextCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.CAMERA
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.CAMERA),
                                CAMERA_PERMISSION_REQUEST_CODE
                            )
                            // The request is stored right after requestPermissions is called. The
                            // result is delivered later on the main thread, so the field is set
                            // before onRequestPermissionsResult reads it.
                            activity.pendingCameraPermissionRequest = request
                        } else {
                            request.grant(request.resources)
                        }
                    } else if (request.resources?.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) == true) {
                        if (ContextCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.RECORD_AUDIO
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.RECORD_AUDIO),
                                MIC_PERMISSION_REQUEST_CODE
                            )
                            activity.pendingMicPermissionRequest = request
                        } else {
                            request.grant(request.resources)
                        }
                    } else {
                        request.grant(request.resources)
                    }
                }
            }



            // When uploads are off, returning false tells the WebView the chooser is not handled.
            // Any chooser callback still pending is answered with null first, because each one
            // must be answered once. fileChooserParams is not consulted: the picker offers any
            // openable file and returns one URI through fileChooserLauncher.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                val enableUpload = AppConfigManager.getBoolean("enable_upload")
                if (!enableUpload) return false
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                val chooser = Intent.createChooser(intent, "Select File")
                fileChooserLauncher.launch(chooser)
                return true
            }

        }
        // Shows the indicators before the first load, because onPageStarted may not fire
        // immediately.
        if (useCenterLoading) centerProgressBar.visibility = View.VISIBLE
        if (useTopProgressBar) {
            topProgressBar.progress = 0
            topProgressBar.visibility = View.VISIBLE
        }
        // When offline at launch, the status screen opens and the WebView loads nothing. The
        // fetch_config extra triggers an immediate fetch, and its completion applies the new
        // config.
        if (NetworkUtils.isConnectedToInternet(this)) {
            handleIntent(intent)

            if (intent?.getBooleanExtra("fetch_config", false) == true) {
                AppConfigManager.fetchRemoteConfig(this, {
                    applyDynamicConfig()
                })
            }
        } else {
            showNoInternetLayout()
        }

        // Runs whether or not the device is online, using whatever config is already stored.
        applyDynamicConfig()
    }

    /**
     * After enableEdgeToEdge, content would draw under the system bars. This pads the root's top
     * and bottom by their insets. It returns the insets unconsumed, so child views receive them
     * too.
     */
    private fun applyEdgeToEdgeFor(rootId: Int) {
        val root = findViewById<View>(rootId)

        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, systemBars.bottom)
            insets
        }
    }

    /**
     * Called from onCreate and after every fetch, so it must be safe to repeat. The refresh
     * listener is replaced, the back callback is removed before a new one is added, and the
     * download listener is set or cleared each time.
     */
    private fun applyDynamicConfig() {
        val pullToRefreshFlag = AppConfigManager.getBoolean("enable_pull_to_refresh")
        if (pullToRefreshFlag) {
            // A refresh reloads only when online. Otherwise the spinner is stopped and the offline
            // screen is shown.
            swipeRefreshLayout.setOnRefreshListener {
                val isConnected = NetworkUtils.isConnectedToInternet(this)
                if (isConnected) {
                    webView.reload()
                } else {
                    swipeRefreshLayout.isRefreshing = false
                    showNoInternetLayout()
                }
            }
            swipeRefreshLayout.isEnabled = true
        } else {
            swipeRefreshLayout.isEnabled = false
        }
        // Removing the previous callback keeps repeated calls from stacking several back handlers.
        exitPopupCallback?.remove()
        exitPopupCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val baseUrl = getString(R.string.website_url)
                val exitFlag = AppConfigManager.getBoolean("enable_exit_popup")
                // This is an exact string comparison with the raw resource, so the dialog appears
                // only when the current URL is written exactly as website_url. For example, a
                // resource without a trailing slash never equals a page URL that has one.
                val isBase = currentUrl == baseUrl
                if (isBase && exitFlag) {
                    val builder = AlertDialog.Builder(this@MainActivity)
                    builder.setTitle("Exit App")
                    builder.setMessage("Are you sure you want to exit the app?")
                    builder.setPositiveButton("Yes") { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    builder.setNegativeButton("No") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.create().show()
                } else {
                    // Off the base page, or with the popup disabled, back steps through WebView
                    // history before closing the activity.
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        }
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, exitPopupCallback!!)
        val enableDownload = AppConfigManager.getBoolean("enable_download")
        if (enableDownload) {
            // Downloads without a URL or a MIME type are ignored without any message.
            webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                if (!url.isNullOrEmpty() && !mimeType.isNullOrEmpty()) {
                    try {
                        val uri = Uri.parse(url)
                        // Prefer the file name from Content-Disposition, else the last path segment
                        val filename = contentDisposition?.let {
                            // The pattern matches "filename" followed by any characters up to "=".
                            // Group 1 captures an optional opening quote, and \1 requires the same
                            // quote at the end. For example, attachment; filename="report.pdf"
                            // gives report.pdf in group 2. With no match, the last path segment is
                            // used, and if there is none, "downloaded_file".
                            val pattern =
                                Pattern.compile("filename[^;=\n]*=(['\"]?)([^'\";\n]*)\\1")
                            val matcher = pattern.matcher(it)
                            if (matcher.find()) matcher.group(2) else uri.lastPathSegment
                        } ?: uri.lastPathSegment ?: "downloaded_file"
                        // DownloadManager downloads in the background into the public Downloads
                        // folder under the chosen name. It shows a notification while running and
                        // after completion. The page's user agent is forwarded with the request.
                        val request = DownloadManager.Request(uri).apply {
                            setMimeType(mimeType)
                            addRequestHeader("User-Agent", userAgent)
                            setDescription("Downloading file...")

                            setTitle(filename)
                            setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                            )
                            setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS,
                                filename
                            )
                        }
                        val downloadManager =
                            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        downloadManager.enqueue(request)
                        Toast.makeText(
                            applicationContext,
                            "Downloading File: $filename",
                            Toast.LENGTH_LONG
                        ).show()
                        // Hides the spinner that a click on the download link may have shown,
                        // since no page load follows.
                        centerProgressBar.visibility = View.GONE
                    } catch (e: Exception) {
                        // Any failure from parsing the URL or enqueueing the download is reported
                        // in a toast with the exception message.
                        Toast.makeText(
                            applicationContext,
                            "Download failed: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        } else {
            webView.setDownloadListener(null)
        }
        // A missing or non-numeric version code on either side counts as 0. For example, remote 12
        // against local 10 with enable_app_update on shows the update screen. Remote 0 never
        // exceeds a valid local code.
        val remoteVersionCode = AppConfigManager.getConfig("app_update_version_code")?.toIntOrNull() ?: 0
        val localVersionCode = resources.getString(R.string.app_update_version_code).toIntOrNull() ?: 0
        val enableAppUpdate = AppConfigManager.getBoolean("enable_app_update")
        val shouldShowUpdateScreen = enableAppUpdate && (remoteVersionCode > localVersionCode)

        val enableMaintenance = AppConfigManager.getBoolean("enable_app_maintenance")
        // When both apply, update takes priority over maintenance. The activity hands over to
        // StatusActivity without animation and finishes itself.
        if (shouldShowUpdateScreen || enableMaintenance) {
            val intent = Intent(this, StatusActivity::class.java).apply {
                putExtra("type", if (shouldShowUpdateScreen) "update" else "maintenance")
            }
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
    }

    /**
     * The last fetch time lives in a separate preferences file. Its default of 0 makes the first
     * check always fetch. The check uses strictly greater than the interval. For example, with a
     * six-hour interval, a fetch five hours ago is skipped.
     */
    private fun fetchConfigIfNeeded() {
        val now = System.currentTimeMillis()
        val prefs = getSharedPreferences("woo_user_app_config", Context.MODE_PRIVATE)
        val lastFetchTime = prefs.getLong("last_config_fetch_time", 0L)
        val intervalMillis = getFetchIntervalMillis()

        if (now - lastFetchTime > intervalMillis) {
            // The time is stored only inside the completion callback. applyDynamicConfig is posted
            // with runOnUiThread because it changes views, whichever thread the callback runs on.
            AppConfigManager.fetchRemoteConfig(this, {
                val editor = prefs.edit()
                editor.putLong("last_config_fetch_time", now)
                editor.apply()
                runOnUiThread {
                    applyDynamicConfig()
                }
            })
        }
    }

    /**
     * Removing the pending run first keeps repeated starts from scheduling the timer twice. A due
     * fetch is checked at once, and the next run waits a full interval.
     */
    override fun onStart() {
        super.onStart()
        configFetchHandler.removeCallbacks(configFetchRunnable)
        fetchConfigIfNeeded()
        configFetchHandler.postDelayed(configFetchRunnable, getFetchIntervalMillis())
        TokenManager.maybeSendOnAppStart(this)
    }

    /**
     * Stopping the timer while the activity is not visible prevents background fetches. onStart
     * restarts it.
     */
    override fun onStop() {
        super.onStop()
        configFetchHandler.removeCallbacks(configFetchRunnable)
    }


    /**
     * setIntent makes later getIntent calls return this new intent. The reload_last_url action
     * reloads the last page, or the base URL if none, and skips handleIntent. Other intents are
     * routed the same way as at launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        val fetchConfig = intent.getBooleanExtra("fetch_config", false)
        if (fetchConfig) {
            AppConfigManager.fetchRemoteConfig(this, {
                applyDynamicConfig()
            })
        }

        val action = intent.getStringExtra("action")
        val useCenterLoading = getString(R.string.use_center_loading_circle).toBoolean()
        val useTopProgressBar = getString(R.string.use_top_progress_bar).toBoolean()
        if (useCenterLoading) centerProgressBar.visibility = View.VISIBLE
        if (useTopProgressBar) {
            topProgressBar.progress = 0
            topProgressBar.visibility = View.VISIBLE
        }
        if (action == "reload_last_url") {
            if (NetworkUtils.isConnectedToInternet(this)) {
                val urlToLoad = currentUrl ?: getString(R.string.website_url)
                webView.loadUrl(urlToLoad)
            } else {
                showNoInternetLayout()
            }
            return
        }
        if (NetworkUtils.isConnectedToInternet(this)) {
            handleIntent(intent)
        } else {
            showNoInternetLayout()
        }


    }


    /**
     * Each permission request above asks for a single permission, so only the first grant result
     * is read. An empty array, as with a cancelled dialog, counts as denied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {
                if (granted) {
                    // The origin and callback saved in onGeolocationPermissionsShowPrompt continue
                    // to the location settings check.
                    checkAndPromptForGPS(geoOrigin, geoCallback)
                } else {
                    geoCallback?.invoke(geoOrigin, false, false)
                    geoCallback = null
                    geoOrigin = null
                }
            }
            CAMERA_PERMISSION_REQUEST_CODE -> {
                pendingCameraPermissionRequest?.let { req ->
                    if (granted) req.grant(req.resources) else req.deny()
                    pendingCameraPermissionRequest = null
                }
            }
            MIC_PERMISSION_REQUEST_CODE -> {
                pendingMicPermissionRequest?.let { req ->
                    if (granted) req.grant(req.resources) else req.deny()
                    pendingMicPermissionRequest = null
                }
            }
        }
    }




    /**
     * A click_action extra takes precedence over the intent's data URI. With neither, the base URL
     * loads. Same-site URLs load in the WebView. Other URLs go to whatever app handles
     * ACTION_VIEW, and a toast is shown if startActivity finds no handler.
     */
    private fun handleIntent(intent: Intent?) {
        val baseUrlRaw = getString(R.string.website_url)
        val baseUrl = baseUrlRaw.trim().removeSuffix("/")
        val clickAction = intent?.getStringExtra("click_action")
        val dataUrl: String? = intent?.data?.toString()
        val rawUrl = when {
            !clickAction.isNullOrEmpty() -> clickAction
            !dataUrl.isNullOrEmpty() -> dataUrl
            else -> null
        }
        if (rawUrl.isNullOrEmpty()) {
            loadInitialUrl()
            return
        }
        if (isWithinBaseUrl(rawUrl, baseUrl)) {
            webView.loadUrl(rawUrl)
        } else {
            val externalIntent = Intent(Intent.ACTION_VIEW, rawUrl.toUri())
            val resolveInfo = packageManager.resolveActivity(externalIntent, PackageManager.MATCH_DEFAULT_ONLY)

            if (resolveInfo != null) {
                startActivity(externalIntent)
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, rawUrl.toUri()))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "No browser found to handle the link", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun loadInitialUrl() {
        webView.loadUrl(getString(R.string.website_url))
    }

    /**
     * The scheme and host are compared ignoring case, and the port must match exactly. Uri.port is
     * -1 when no port is written, so an explicit :443 does not match a base without a port. The
     * path check is a plain string prefix. An empty base path matches every path, and a base path
     * of /shop matches /shop/cart. A URL without a host never matches.
     */
    private fun isWithinBaseUrl(url: String, baseUrl: String): Boolean {
        val target = Uri.parse(url.trim())
        val base = Uri.parse(baseUrl.trim())
        val baseHost = base.host ?: return false
        val targetHost = target.host ?: return false
        if (!target.scheme.equals(base.scheme, ignoreCase = true)) return false
        if (!targetHost.equals(baseHost, ignoreCase = true)) return false
        if (target.port != base.port) return false
        val basePath = base.path.orEmpty().removeSuffix("/")
        return target.path.orEmpty().startsWith(basePath)
    }

    /** Whether a page origin (scheme, host and port, no path) is the site's own. */
    private fun isSiteOrigin(origin: String?): Boolean {
        // The origin is compared with only the scheme and authority of website_url, so the site's
        // base path is ignored. A null origin becomes an empty string, which has no host, so it is
        // rejected.
        val site = getString(R.string.website_url).toUri()
        return isWithinBaseUrl(origin.orEmpty(), "${site.scheme}://${site.authority}")
    }

    /**
     * The status screen opens on top of this activity without finishing it. The "origin" extra
     * tells StatusActivity which screen sent it.
     */
    private fun showNoInternetLayout() {
        val intent = Intent(this, StatusActivity::class.java)
        intent.putExtra("type", "no_internet")
        intent.putExtra("origin", "main")
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Pairs with the registration in onCreate. Without it, the connectivity manager would keep a
     * callback that references this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Checks whether the device's location settings satisfy a high-accuracy request with a 10,000
     * ms interval. On success, the page is allowed without retaining the answer. A resolvable
     * failure parks the callback and opens the system dialog, whose result arrives in
     * onActivityResult under GPS_ENABLE_REQUEST_CODE. Any other failure, or a failure to open the
     * dialog, denies the page.
     */
    private fun checkAndPromptForGPS(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, 10_000
        ).build()

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val task = settingsClient.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            callback?.invoke(origin, true, false)
        }

        task.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                geoCallback = callback
                geoOrigin = origin
                try {
                    exception.startResolutionForResult(this, GPS_ENABLE_REQUEST_CODE)
                } catch (_: Exception) {
                    callback?.invoke(origin, false, false)
                }
            } else {
                callback?.invoke(origin, false, false)
            }
        }
    }

    /**
     * For the location settings dialog, the page gets permission only when the result is
     * RESULT_OK. The stored callback and origin are then cleared. Unknown request codes go to the
     * superclass.
     */
    @Deprecated("Deprecated in Android; kept for backward compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            GPS_ENABLE_REQUEST_CODE -> {
                val granted = (resultCode == RESULT_OK)
                geoCallback?.invoke(geoOrigin, granted, false)
                geoCallback = null
                geoOrigin = null
            }

            FILE_CHOOSER_REQUEST_CODE -> {
                val results: Array<Uri>? = if (data == null || resultCode != RESULT_OK) {
                    null
                } else {
                    data.dataString?.toUri()?.let { arrayOf(it) }
                }
                filePathCallback?.onReceiveValue(results)
                filePathCallback = null
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * Receives the user id that the page reports after login.
     */
    interface AuthTokenListener {
        fun onAuthTokenReceived(userId: String)
    }

    private var authTokenListener: AuthTokenListener? = null

    /**
     * The listener stores USER_ID and passes the id on to TokenManager, so the page's login
     * reaches both the preferences and the token logic.
     */
    private fun initAuthTokenListener() {
        authTokenListener = object : AuthTokenListener {
            override fun onAuthTokenReceived(userId: String) {
                val editor = preferences.edit()
                editor.putString("USER_ID", userId)
                editor.apply()
                TokenManager.onUserIdReceived(this@MainActivity, userId)
            }
        }
    }

    inner class WebViewInterface(private val activity: MainActivity) {
        // Only pages of the site itself may use the bridge
        private fun fromSite() = isWithinBaseUrl(currentUrl.orEmpty(), getString(R.string.website_url))

        /**
         * fromSite compares currentUrl with the full website_url, including its path. Calls made
         * while a page outside the site is shown do nothing.
         */
        @JavascriptInterface
        fun onUserLoggedIn(userId: String) {
            if (!fromSite()) return
            activity.runOnUiThread {
                val editor = preferences.edit()
                editor.putString("USER_ID", userId)
                editor.apply()
                authTokenListener?.onAuthTokenReceived(userId)
            }
        }

        @JavascriptInterface
        fun showToast(message: String) {
            if (!fromSite()) return
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * On API 31 and later the vibrator comes from VibratorManager, and on earlier versions
         * from the Vibrator service. VibrationEffect is used from API 26. createOneShot throws for
         * a duration of 0 or less, and the catch block only logs that failure.
         */
        @JavascriptInterface
        fun vibrate(ms: Int) {
            if (!fromSite()) return
            try {
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val vm =
                        activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                    vm?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }

                vibrator?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        it.vibrate(VibrationEffect.createOneShot(ms.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        @Suppress("DEPRECATION")
                        it.vibrate(ms.toLong())
                    }
                }
            } catch (e: Exception) {
                Log.e("WebViewInterface", "Vibration failed: ${e.message}")
            }
        }

    }

    /**
     * Writes every entry of the stored config preferences to the debug log between two marker
     * lines.
     */
    private fun logAllAppConfigData() {
        val prefs = getSharedPreferences("woo_user_app_config", Context.MODE_PRIVATE)
        val allEntries = prefs.all
        Log.d("AppConfigDump", "---- All App Config Data ----")
        for ((key, value) in allEntries) {
            Log.d("AppConfigDump", "$key = $value")
        }
        Log.d("AppConfigDump", "----------------------------")
    }
}
