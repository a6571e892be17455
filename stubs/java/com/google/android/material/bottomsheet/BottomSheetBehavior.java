/*
 * Stand-in for Material Components' BottomSheetBehavior (not served here): holds the sheet state
 * and the draggable flag the ad screen sets, under their called names (P0 = state, C0 = draggable).
 */
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;

    private int state = STATE_EXPANDED;
    private boolean draggable = true;

    public void P0(int state) {
        this.state = state;
    }

    public void C0(boolean draggable) {
        this.draggable = draggable;
    }
}
