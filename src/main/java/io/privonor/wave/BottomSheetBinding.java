/*
 * View binding of layout bottom_sheet (the ad's bottom sheet: logo button, info row, licence
 * button), written in the form of a generated one.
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
 * bind casts the given root to LinearLayout and looks its children up by id, binding the info row
 * through BottomSheetInfoRowBinding from the view with id info_row. Both inflate overloads inflate
 * the layout without attaching it, add it to the parent only when asked, and then call bind on the
 * inflated root.
 */
public final class BottomSheetBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final BottomSheetInfoRowBinding infoRow;

    @NonNull
    public final TextView licenseButton;

    @NonNull
    public final TextView logoButton;

    private BottomSheetBinding(@NonNull LinearLayout rootView,
            @NonNull BottomSheetInfoRowBinding infoRow, @NonNull TextView licenseButton,
            @NonNull TextView logoButton) {
        this.rootView = rootView;
        this.infoRow = infoRow;
        this.licenseButton = licenseButton;
        this.logoButton = logoButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the layout's root layout_ attributes are not resolved against any parent,
        // and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BottomSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout's own root, which bind casts to
        // LinearLayout; with true the parent would be returned instead.
        View root = inflater.inflate(R.layout.bottom_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BottomSheetBinding bind(@NonNull View rootView) {
        // The lookups are passed on unchecked, so the layout must contain info_row, license_button
        // and logo_button.
        return new BottomSheetBinding(
                (LinearLayout) rootView,
                BottomSheetInfoRowBinding.bind(rootView.findViewById(R.id.info_row)),
                rootView.findViewById(R.id.license_button),
                rootView.findViewById(R.id.logo_button));
    }
}
