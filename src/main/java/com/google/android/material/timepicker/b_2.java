package com.google.android.material.timepicker;

import android.view.ViewTreeObserver;

/**
 * Pre-draw listener that waits until the ClockFaceView is shown, then unregisters itself and
 * recomputes the label radius B from the view's height. When the radius changes it calls e() and
 * copies B into the hand view's w before invalidating, so the labels and the hand use one radius.
 */
public final class b_2 implements ViewTreeObserver.OnPreDrawListener {
    public final ClockFaceView l;

    public b_2(ClockFaceView l) {
        this.l = l;
    }

    @Override
    public final boolean onPreDraw() {
        ClockFaceView clockFaceView = this.l;
        // Returning true lets this frame draw; the listener stays registered and retries on the
        // next pre-draw.
        if (!clockFaceView.isShown()) {
            return true;
        }
        clockFaceView.getViewTreeObserver().removeOnPreDrawListener(this);
        // Radius left for the labels once the view has its final height.
        int radius = clockFaceView.getHeight() / 2 - clockFaceView.D.o - clockFaceView.L;
        // Example: height 300, D.o 20 and L 10 give 150 - 20 - 10 = 120; only a changed value
        // triggers the update.
        if (radius != clockFaceView.B) {
            clockFaceView.B = radius;
            clockFaceView.e();
            ClockHandView clockHandView = clockFaceView.D;
            clockHandView.w = clockFaceView.B;
            clockHandView.invalidate();
        }
        return true;
    }
}
