/*
 * View binding of layout activity_license (the licence page's WebView), written in the form of a
 * generated one.
 */
package io.privonor.wave;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the root FrameLayout and the WebView of the activity_license layout. Both inflate
 * overloads end in bind, which finds the WebView by id under the root. The one-argument form
 * inflates with no parent.
 */
public final class ActivityLicenseBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final WebView webView;

    private ActivityLicenseBinding(@NonNull FrameLayout rootView, @NonNull WebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false, so the parent only supplies layout params. When
        // attachToParent is true, parent must be non-null or addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_license, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLicenseBinding bind(@NonNull View rootView) {
        return new ActivityLicenseBinding(
                (FrameLayout) rootView,
                rootView.findViewById(R.id.web_view));
    }
}
