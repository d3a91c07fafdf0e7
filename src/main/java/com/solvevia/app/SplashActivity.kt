package com.solvevia.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.solvevia.app.databinding.ActivitySplashBinding
import java.util.concurrent.Executors

/**
 * Launcher. Shows the default splash, or the site's own (enable_server_splash with splash_text,
 * splash_footer_text, splash_logo_url, splash_background_url and splash_footer_image_url from the
 * stored config), fetches the config, then hands over to MainActivity or a StatusActivity panel.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        showSplash()

        if (!NetworkUtils.isConnectedToInternet(this)) {
            openStatus("no_internet") { putExtra("origin", "splash") }
            return
        }
        AppConfigManager.fetchRemoteConfig(
            this,
            onSuccess = {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            },
            onFailure = { openStatus("on_failure") },
            onInvalid = { title, message ->
                openStatus("error") {
                    putExtra("error_title", title)
                    putExtra("error_message", message)
                }
            }
        )
    }

    private fun showSplash() {
        val serverSplash = AppConfigManager.getBoolean("enable_server_splash")
        binding.defaultSplashLayout.visibility = if (serverSplash) View.GONE else View.VISIBLE
        binding.serverSplashLayout.visibility = if (serverSplash) View.VISIBLE else View.GONE
        if (!serverSplash) return
        binding.serverSplashText.text = AppConfigManager.getConfig("splash_text")
        binding.serverSplashFooterText.text = AppConfigManager.getConfig("splash_footer_text")
        loadImage(binding.serverSplashLogo, "splash_logo_url")
        loadImage(binding.serverSplashBackground, "splash_background_url")
        loadImage(binding.serverSplashFooterImage, "splash_footer_image_url")
    }

    // The download blocks, so it runs on its own executor, as the notification picture does
    private fun loadImage(view: ImageView, key: String) {
        val url = AppConfigManager.getConfig(key)
        if (url.isEmpty()) return
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val bitmap = MyFirebaseMessagingService.getBitmapFromUrl(url) ?: return@execute
            runOnUiThread { view.setImageBitmap(bitmap) }
        }
        executor.shutdown() // its thread ends once the download is done
    }

    private fun openStatus(type: String, extras: Intent.() -> Unit = {}) {
        startActivity(Intent(this, StatusActivity::class.java).putExtra("type", type).apply(extras))
        finish()
    }
}
