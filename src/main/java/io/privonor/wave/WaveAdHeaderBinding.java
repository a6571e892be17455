/*
 * View binding of layout wave_ad_header (the ad screen's logo and info buttons), written in the
 * form of a generated one.
 */
package io.privonor.wave;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the root LinearLayout of the ad header and its info and logo TextViews, found by id.
 * WaveAdViewBinding.bind also builds one from the view with id header.
 */
public final class WaveAdHeaderBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView info;

    @NonNull
    public final TextView logo;

    private WaveAdHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView info,
            @NonNull TextView logo) {
        this.rootView = rootView;
        this.info = info;
        this.logo = logo;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WaveAdHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the view itself. The root is added to the parent by hand, so
        // bind receives the same root view either way.
        View root = inflater.inflate(R.layout.wave_ad_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WaveAdHeaderBinding bind(@NonNull View rootView) {
        // The root is cast to LinearLayout, so a layout whose root is of another type throws
        // ClassCastException here. Both views are looked up under that root.
        return new WaveAdHeaderBinding(
                (LinearLayout) rootView,
                rootView.findViewById(R.id.info),
                rootView.findViewById(R.id.logo));
    }
}
