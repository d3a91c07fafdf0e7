/*
 * Passes the Application to AppConfigManager.init when the process starts.
 */
package com.solvevia.app

import android.app.Application

class WooApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        AppConfigManager.init(this)
    }
}
