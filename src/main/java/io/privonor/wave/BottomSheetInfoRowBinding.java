/*
 * View binding of layout bottom_sheet_info_row (the bottom sheet's info button and label),
 * written in the form of a generated one.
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
 * bind casts the root to LinearLayout and looks up the info button by id; inflate inflates without
 * attaching, adds the root to the parent only when asked, then binds it. BottomSheetBinding calls
 * bind on its info_row view.
 */
public final class BottomSheetInfoRowBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView infoButton;

    private BottomSheetInfoRowBinding(@NonNull LinearLayout rootView, @NonNull TextView infoButton) {
        this.rootView = rootView;
        this.infoButton = infoButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetInfoRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false returns the row's own root rather than the parent, which bind needs
        // in order to cast it.
        View root = inflater.inflate(R.layout.bottom_sheet_info_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BottomSheetInfoRowBinding bind(@NonNull View rootView) {
        // The info_button lookup is passed on unchecked, so the bound view must contain that id.
        return new BottomSheetInfoRowBinding(
                (LinearLayout) rootView,
                rootView.findViewById(R.id.info_button));
    }
}
