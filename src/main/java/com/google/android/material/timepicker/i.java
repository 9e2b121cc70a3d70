/*
 * Touch listener that forwards events to detector l only while the touched view is checked,
 * returning false otherwise. The view must implement Checkable.
 */
package com.google.android.material.timepicker;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

public final class i implements View.OnTouchListener {
    public final GestureDetector l;

    public i(GestureDetector l) {
        this.l = l;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (((Checkable) view).isChecked()) {
            return l.onTouchEvent(motionEvent);
        }
        return false;
    }
}
