/*
 * Shows one status panel chosen by the intent's type extra and wires each panel's button to the
 * next screen. Update and maintenance buttons open the store page or the website in another app.
 * The retry buttons relaunch the splash, which fetches config again, or send MainActivity a reload
 * request. The error panel shows the title and message that the caller passed as extras. A retry
 * that goes ahead finishes this screen so it leaves the back stack.
 */
package com.solvevia.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import com.solvevia.app.databinding.ActivityStatusBinding

/**
 * Full-screen status page. The "type" extra picks the one panel shown: update, maintenance,
 * no_internet (with "origin" main or splash), on_failure or error (with error_title and
 * error_message).
 */
class StatusActivity : AppCompatActivity() {

    private lateinit var binding: ActivityStatusBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val type = intent.getStringExtra("type")
        val panels = mapOf(
            "update" to binding.layoutAppUpdate,
            "maintenance" to binding.layoutMaintenance,
            "no_internet" to binding.noInternetLayout,
            "on_failure" to binding.layoutOnFailure,
            "error" to binding.layoutError
        )
        // A missing or unknown type hides every panel and leaves a blank page.
        for ((panelType, panel) in panels) {
            panel.visibility = if (panelType == type) View.VISIBLE else View.GONE
        }

        binding.updateNowButton.setOnClickListener {
            openInOtherApp("market://details?id=$packageName".toUri())
        }
        binding.maintenanceMoreInfo.setOnClickListener {
            openInOtherApp(getString(R.string.website_url).toUri())
        }
        binding.noInternetRetryButton.setOnClickListener {
            // While still offline the tap does nothing and this screen stays.
            if (!NetworkUtils.isConnectedToInternet(this)) return@setOnClickListener
            // Any origin other than main, including none, goes back through the splash and a fresh
            // config fetch.
            if (intent.getStringExtra("origin") == "main") {
                // MainActivity is singleTask: its onNewIntent reloads the last page
                startActivity(Intent(this, MainActivity::class.java).putExtra("action", "reload_last_url"))
            } else {
                startActivity(Intent(this, SplashActivity::class.java))
            }
            finish()
        }
        binding.onFailureRetryButton.setOnClickListener {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
        binding.errorTitle.text = intent.getStringExtra("error_title")
        binding.errorMessage.text = intent.getStringExtra("error_message")
    }

    private fun openInOtherApp(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No app found to open the link", Toast.LENGTH_SHORT).show()
        }
    }
}
