/*
 * Decides when pull-to-refresh may start from the attached WebView's scroll position, not from the
 * layout's own child view.
 */
package com.solvevia.app

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CustomSwipeRefreshLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    private var webView: WebView? = null

    fun setWebView(webView: WebView) {
        this.webView = webView
    }

    override fun canChildScrollUp(): Boolean {
        // Returns true while the page is scrolled down, which blocks the refresh; with no WebView
        // set, pulling is always allowed.
        return webView?.scrollY?.let { it > 0 } ?: false
    }
}
