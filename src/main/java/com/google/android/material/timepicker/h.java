/*
 * Gesture listener tied to a TimePickerView; onDoubleTap returns false, so this listener does not
 * consume double taps.
 */
package com.google.android.material.timepicker;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class h extends GestureDetector.SimpleOnGestureListener {
    public final TimePickerView a;

    public h(TimePickerView view) {
        super();
        a = view;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        int i = TimePickerView.B;
        a.getClass();
        return false;
    }
}
