/*
 * Inflates or wraps the status screen layout, which holds several alternative panels in one view
 * tree: an error message, an app update prompt, a maintenance notice, a failure notice with retry,
 * and a no-internet notice with retry, plus a shared warning image. inflate leads to bind, which
 * checks twenty-four child IDs in a fixed order and either builds a binding holding all of them or
 * throws an exception naming the first one absent. The binding sets no text, image, listener or
 * visibility, so showing one panel and hiding the rest is left to whatever uses these references.
 */
package com.solvevia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solvevia.app.R;

/**
 * All fields are final and assigned once in the private constructor, so a binding never changes
 * which views it refers to.
 */
public final class ActivityStatusBinding implements ViewBinding {
    public final TextView errorMessage;
    public final TextView errorTitle;
    /**
     * The five LinearLayout fields are the panel containers; callers switch between states by
     * toggling these rather than the individual child views.
     */
    public final LinearLayout layoutAppUpdate;
    public final LinearLayout layoutError;
    public final LinearLayout layoutMaintenance;
    public final LinearLayout layoutOnFailure;
    public final TextView maintenanceDescription;
    public final ImageView maintenanceImage;
    /**
     * Four Button fields are exposed (maintenance more-info, two retry buttons and update-now);
     * none has a click listener attached by this class.
     */
    public final Button maintenanceMoreInfo;
    public final TextView maintenanceTitle;
    public final TextView noInternetDescription;
    public final ImageView noInternetImage;
    public final LinearLayout noInternetLayout;
    public final Button noInternetRetryButton;
    public final TextView noInternetTitle;
    public final TextView onFailureDescription;
    public final ImageView onFailureImage;
    public final Button onFailureRetryButton;
    public final TextView onFailureTitle;
    /**
     * Same RelativeLayout as statusRoot, since bind passes the root view into both parameters.
     */
    private final RelativeLayout rootView;
    public final RelativeLayout statusRoot;
    public final TextView updateDescription;
    public final ImageView updateImage;
    public final Button updateNowButton;
    public final TextView updateTitle;
    public final ImageView warningImage;

    /**
     * Takes the root first and then the views in the same order bind looks them up; swapping two
     * arguments of the same type would compile and silently bind the wrong view.
     */
    private ActivityStatusBinding(RelativeLayout rootView, TextView errorMessage, TextView errorTitle, LinearLayout layoutAppUpdate, LinearLayout layoutError, LinearLayout layoutMaintenance, LinearLayout layoutOnFailure, TextView maintenanceDescription, ImageView maintenanceImage, Button maintenanceMoreInfo, TextView maintenanceTitle, TextView noInternetDescription, ImageView noInternetImage, LinearLayout noInternetLayout, Button noInternetRetryButton, TextView noInternetTitle, TextView onFailureDescription, ImageView onFailureImage, Button onFailureRetryButton, TextView onFailureTitle, RelativeLayout statusRoot, TextView updateDescription, ImageView updateImage, Button updateNowButton, TextView updateTitle, ImageView warningImage) {
        this.rootView = rootView;
        this.errorMessage = errorMessage;
        this.errorTitle = errorTitle;
        this.layoutAppUpdate = layoutAppUpdate;
        this.layoutError = layoutError;
        this.layoutMaintenance = layoutMaintenance;
        this.layoutOnFailure = layoutOnFailure;
        this.maintenanceDescription = maintenanceDescription;
        this.maintenanceImage = maintenanceImage;
        this.maintenanceMoreInfo = maintenanceMoreInfo;
        this.maintenanceTitle = maintenanceTitle;
        this.noInternetDescription = noInternetDescription;
        this.noInternetImage = noInternetImage;
        this.noInternetLayout = noInternetLayout;
        this.noInternetRetryButton = noInternetRetryButton;
        this.noInternetTitle = noInternetTitle;
        this.onFailureDescription = onFailureDescription;
        this.onFailureImage = onFailureImage;
        this.onFailureRetryButton = onFailureRetryButton;
        this.onFailureTitle = onFailureTitle;
        this.statusRoot = statusRoot;
        this.updateDescription = updateDescription;
        this.updateImage = updateImage;
        this.updateNowButton = updateNowButton;
        this.updateTitle = updateTitle;
        this.warningImage = warningImage;
    }

    @Override
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static ActivityStatusBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is told not to attach so parent only supplies layout parameters; parent must be
     * non-null when attachToParent is true, or addView throws NullPointerException.
     */
    public static ActivityStatusBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_status, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityStatusBinding bind(View rootView) {
        // id tracks the lookup in progress through all twenty-four nested checks, so falling out
        // at any depth leaves it set to the view that was missing; with error_title absent, the
        // message names error_title even if later views are also absent.
        int id = R.id.error_message;
        // Each result is cast to its expected class before the null check, so a view with the
        // right ID but another widget type throws ClassCastException rather than reaching the
        // missing-view message.
        TextView errorMessage = (TextView) ViewBindings.findChildViewById(rootView, R.id.error_message);
        if (errorMessage != null) {
            id = R.id.error_title;
            TextView errorTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.error_title);
            if (errorTitle != null) {
                id = R.id.layout_app_update;
                // The panel containers are looked up like any other child, so a layout that omits
                // any one state panel makes bind fail as a whole rather than leaving that field
                // null.
                LinearLayout layoutAppUpdate = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.layout_app_update);
                if (layoutAppUpdate != null) {
                    id = R.id.layout_error;
                    LinearLayout layoutError = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.layout_error);
                    if (layoutError != null) {
                        id = R.id.layout_maintenance;
                        LinearLayout layoutMaintenance = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.layout_maintenance);
                        if (layoutMaintenance != null) {
                            id = R.id.layout_on_failure;
                            LinearLayout layoutOnFailure = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.layout_on_failure);
                            if (layoutOnFailure != null) {
                                id = R.id.maintenance_description;
                                TextView maintenanceDescription = (TextView) ViewBindings.findChildViewById(rootView, R.id.maintenance_description);
                                if (maintenanceDescription != null) {
                                    id = R.id.maintenance_image;
                                    ImageView maintenanceImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.maintenance_image);
                                    if (maintenanceImage != null) {
                                        id = R.id.maintenance_more_info;
                                        // A missing button is treated the same as a missing text
                                        // or image: no field of this binding is ever null after
                                        // bind returns.
                                        Button maintenanceMoreInfo = (Button) ViewBindings.findChildViewById(rootView, R.id.maintenance_more_info);
                                        if (maintenanceMoreInfo != null) {
                                            id = R.id.maintenance_title;
                                            TextView maintenanceTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.maintenance_title);
                                            if (maintenanceTitle != null) {
                                                id = R.id.no_internet_description;
                                                TextView noInternetDescription = (TextView) ViewBindings.findChildViewById(rootView, R.id.no_internet_description);
                                                if (noInternetDescription != null) {
                                                    id = R.id.no_internet_image;
                                                    ImageView noInternetImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.no_internet_image);
                                                    if (noInternetImage != null) {
                                                        id = R.id.no_internet_layout;
                                                        // This ID names the container of the no-internet
                                                        // panel, while the panel's title, image, description
                                                        // and retry button are checked as separate IDs
                                                        // around it.
                                                        LinearLayout noInternetLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.no_internet_layout);
                                                        if (noInternetLayout != null) {
                                                            id = R.id.no_internet_retry_button;
                                                            Button noInternetRetryButton = (Button) ViewBindings.findChildViewById(rootView, R.id.no_internet_retry_button);
                                                            if (noInternetRetryButton != null) {
                                                                id = R.id.no_internet_title;
                                                                TextView noInternetTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.no_internet_title);
                                                                if (noInternetTitle != null) {
                                                                    id = R.id.on_failure_description;
                                                                    TextView onFailureDescription = (TextView) ViewBindings.findChildViewById(rootView, R.id.on_failure_description);
                                                                    if (onFailureDescription != null) {
                                                                        id = R.id.on_failure_image;
                                                                        ImageView onFailureImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.on_failure_image);
                                                                        if (onFailureImage != null) {
                                                                            id = R.id.on_failure_retry_button;
                                                                            Button onFailureRetryButton = (Button) ViewBindings.findChildViewById(rootView, R.id.on_failure_retry_button);
                                                                            if (onFailureRetryButton != null) {
                                                                                id = R.id.on_failure_title;
                                                                                TextView onFailureTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.on_failure_title);
                                                                                if (onFailureTitle != null) {
                                                                                    // The root is cast here, between the on-failure and
                                                                                    // update lookups, so a root that is not a
                                                                                    // RelativeLayout fails only after the first nineteen
                                                                                    // children were found; a missing child earlier in
                                                                                    // the order is reported first.
                                                                                    RelativeLayout statusRoot = (RelativeLayout) rootView;
                                                                                    id = R.id.update_description;
                                                                                    // Lookups continue after the cast in the same
                                                                                    // alphabetical order by ID name; id is updated
                                                                                    // before each so the error message stays accurate.
                                                                                    TextView updateDescription = (TextView) ViewBindings.findChildViewById(rootView, R.id.update_description);
                                                                                    if (updateDescription != null) {
                                                                                        id = R.id.update_image;
                                                                                        ImageView updateImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.update_image);
                                                                                        if (updateImage != null) {
                                                                                            id = R.id.update_now_button;
                                                                                            Button updateNowButton = (Button) ViewBindings.findChildViewById(rootView, R.id.update_now_button);
                                                                                            if (updateNowButton != null) {
                                                                                                id = R.id.update_title;
                                                                                                TextView updateTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.update_title);
                                                                                                if (updateTitle != null) {
                                                                                                    id = R.id.warning_image;
                                                                                                    // Last of the twenty-four checks; only when this
                                                                                                    // succeeds is every field known to be non-null.
                                                                                                    ImageView warningImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.warning_image);
                                                                                                    if (warningImage != null) {
                                                                                                        // statusRoot is passed twice, as the value getRoot
                                                                                                        // returns and as the public statusRoot field.
                                                                                                        return new ActivityStatusBinding(statusRoot, errorMessage, errorTitle, layoutAppUpdate, layoutError, layoutMaintenance, layoutOnFailure, maintenanceDescription, maintenanceImage, maintenanceMoreInfo, maintenanceTitle, noInternetDescription, noInternetImage, noInternetLayout, noInternetRetryButton, noInternetTitle, onFailureDescription, onFailureImage, onFailureRetryButton, onFailureTitle, statusRoot, updateDescription, updateImage, updateNowButton, updateTitle, warningImage);
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the int ID into its full resource name for the message; only the
        // first missing view is reported, so fixing one may reveal another on the next run.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
