/*
 * Inflates or wraps the splash layout and exposes two alternative splash arrangements: a plain
 * logo layout and a richer one made of background, logo, text and footer views. inflate leads to
 * bind, which checks eight child IDs in a fixed order and fails on the first that is absent. The
 * binding only stores references; it sets no image, text or visibility, so choosing which
 * arrangement shows is left to the caller.
 */
package com.solvevia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solvevia.app.R;

public final class ActivitySplashBinding implements ViewBinding {
    public final LinearLayout defaultSplashLayout;
    public final ImageView defaultSplashLogoImage;
    /**
     * Same FrameLayout as splashRoot, because bind uses the root view for both fields.
     */
    private final FrameLayout rootView;
    public final ImageView serverSplashBackground;
    public final ImageView serverSplashFooterImage;
    public final TextView serverSplashFooterText;
    public final FrameLayout serverSplashLayout;
    public final ImageView serverSplashLogo;
    public final TextView serverSplashText;
    /**
     * Exposed separately so callers can reach the root container by its layout name as well as
     * through getRoot.
     */
    public final FrameLayout splashRoot;

    private ActivitySplashBinding(FrameLayout rootView, LinearLayout defaultSplashLayout, ImageView defaultSplashLogoImage, ImageView serverSplashBackground, ImageView serverSplashFooterImage, TextView serverSplashFooterText, FrameLayout serverSplashLayout, ImageView serverSplashLogo, TextView serverSplashText, FrameLayout splashRoot) {
        this.rootView = rootView;
        this.defaultSplashLayout = defaultSplashLayout;
        this.defaultSplashLogoImage = defaultSplashLogoImage;
        this.serverSplashBackground = serverSplashBackground;
        this.serverSplashFooterImage = serverSplashFooterImage;
        this.serverSplashFooterText = serverSplashFooterText;
        this.serverSplashLayout = serverSplashLayout;
        this.serverSplashLogo = serverSplashLogo;
        this.serverSplashText = serverSplashText;
        this.splashRoot = splashRoot;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passes false so parent only supplies layout parameters; with attachToParent true, parent
        // must be non-null or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySplashBinding bind(View rootView) {
        // id is reassigned before each lookup, so it names whichever view was being sought when a
        // check fails; if default_splash_logo_image is missing, the exception names that ID rather
        // than default_splash_layout.
        int id = R.id.default_splash_layout;
        // Each found view is cast to its expected widget type, so a view with the right ID but a
        // different class throws ClassCastException here instead of the missing-view error.
        LinearLayout defaultSplashLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.default_splash_layout);
        if (defaultSplashLayout != null) {
            id = R.id.default_splash_logo_image;
            ImageView defaultSplashLogoImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.default_splash_logo_image);
            if (defaultSplashLogoImage != null) {
                id = R.id.server_splash_background;
                ImageView serverSplashBackground = (ImageView) ViewBindings.findChildViewById(rootView, R.id.server_splash_background);
                if (serverSplashBackground != null) {
                    id = R.id.server_splash_footer_image;
                    ImageView serverSplashFooterImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.server_splash_footer_image);
                    if (serverSplashFooterImage != null) {
                        id = R.id.server_splash_footer_text;
                        TextView serverSplashFooterText = (TextView) ViewBindings.findChildViewById(rootView, R.id.server_splash_footer_text);
                        if (serverSplashFooterText != null) {
                            id = R.id.server_splash_layout;
                            // The rich splash container is looked up as a child of the root,
                            // unlike splashRoot, which is the root itself.
                            FrameLayout serverSplashLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.server_splash_layout);
                            if (serverSplashLayout != null) {
                                id = R.id.server_splash_logo;
                                ImageView serverSplashLogo = (ImageView) ViewBindings.findChildViewById(rootView, R.id.server_splash_logo);
                                if (serverSplashLogo != null) {
                                    id = R.id.server_splash_text;
                                    TextView serverSplashText = (TextView) ViewBindings.findChildViewById(rootView, R.id.server_splash_text);
                                    if (serverSplashText != null) {
                                        // The root cast happens only after all eight lookups
                                        // succeed, so a missing child is reported before a wrongly
                                        // typed root would be.
                                        FrameLayout splashRoot = (FrameLayout) rootView;
                                        // splashRoot is passed twice, once as the value getRoot
                                        // returns and once as the public field.
                                        return new ActivitySplashBinding(splashRoot, defaultSplashLayout, defaultSplashLogoImage, serverSplashBackground, serverSplashFooterImage, serverSplashFooterText, serverSplashLayout, serverSplashLogo, serverSplashText, splashRoot);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the int ID into its full resource name for the message; views
        // later in the order are never checked once one fails.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
