/*
 * Inflates or wraps the main screen's layout and gives callers typed references to its web view,
 * its two progress bars and the custom swipe-refresh container. Both inflate overloads end in
 * bind, which finds each required child by ID and either returns a filled binding or throws an
 * exception naming the first view it could not find.
 */
package com.solvevia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solvevia.app.CustomSwipeRefreshLayout;
import com.solvevia.app.R;

public final class ActivityMainBinding implements ViewBinding {
    public final ProgressBar centerProgressBar;
    public final RelativeLayout mainContainer;
    /**
     * Holds the same object as mainContainer, since the layout's root is the container itself.
     */
    private final RelativeLayout rootView;
    public final CustomSwipeRefreshLayout swipeRefreshLayout;
    public final ProgressBar topProgressBar;
    public final WebView webView;

    private ActivityMainBinding(RelativeLayout rootView, ProgressBar centerProgressBar, RelativeLayout mainContainer, CustomSwipeRefreshLayout swipeRefreshLayout, ProgressBar topProgressBar, WebView webView) {
        this.rootView = rootView;
        this.centerProgressBar = centerProgressBar;
        this.mainContainer = mainContainer;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.topProgressBar = topProgressBar;
        this.webView = webView;
    }

    @Override
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, so parent only supplies layout parameters. parent
        // must be non-null whenever attachToParent is true, or addView throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id always holds the ID of the current lookup, so leaving any nested if points it at the
        // missing view; for example, with swipe_refresh_layout absent it equals
        // R.id.swipe_refresh_layout when the message is built.
        int id = R.id.center_progress_bar;
        ProgressBar centerProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.center_progress_bar);
        if (centerProgressBar != null) {
            // The root is cast rather than looked up, so a root that is not a RelativeLayout fails
            // here with ClassCastException instead of the missing-view error.
            RelativeLayout mainContainer = (RelativeLayout) rootView;
            id = R.id.swipe_refresh_layout;
            CustomSwipeRefreshLayout swipeRefreshLayout = (CustomSwipeRefreshLayout) ViewBindings.findChildViewById(rootView, R.id.swipe_refresh_layout);
            if (swipeRefreshLayout != null) {
                id = R.id.top_progress_bar;
                ProgressBar topProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.top_progress_bar);
                if (topProgressBar != null) {
                    id = R.id.web_view;
                    WebView webView = (WebView) ViewBindings.findChildViewById(rootView, R.id.web_view);
                    if (webView != null) {
                        return new ActivityMainBinding(mainContainer, centerProgressBar, mainContainer, swipeRefreshLayout, topProgressBar, webView);
                    }
                }
            }
        }
        // Only the first missing view, in lookup order, is named in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
