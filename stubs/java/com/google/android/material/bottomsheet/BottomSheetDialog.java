/*
 * Stand-in for Material Components' BottomSheetDialog (not served here): a plain android.app.Dialog
 * whose window sits at the bottom of the screen, full width, with the members the ad screen calls
 * under their called names (getBehavior, o = dismiss with animation).
 */
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

public class BottomSheetDialog extends Dialog {
    private final BottomSheetBehavior behavior = new BottomSheetBehavior();
    private boolean dismissWithAnimation;

    public BottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    public BottomSheetBehavior getBehavior() {
        return behavior;
    }

    public void o(boolean dismissWithAnimation) {
        this.dismissWithAnimation = dismissWithAnimation;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
