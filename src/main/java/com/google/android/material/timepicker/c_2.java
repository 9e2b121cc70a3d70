/*
 * Accessibility delegate for clock-face labels. Node setup orders each label after the previous
 * one in d.H, using the index stored in the view's tag. It reports the label as a selected-or-not
 * collection item at that index and marks it clickable. A click action becomes a synthetic touch
 * at the label's center, delivered to the hand view D, so selection takes the same path as a real
 * tap.
 */
package com.google.android.material.timepicker;

import L.j_2;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class c_2 extends K.b_2 {
    public final ClockFaceView d;

    public c_2(ClockFaceView view) {
        super();
        d = view;
    }

    @Override
    public final void d(View view, j_2 info) {
        AccessibilityNodeInfo nodeInfo = info.a;
        this.a.onInitializeAccessibilityNodeInfo(view, nodeInfo);
        // The tag must hold an Integer, because unboxing a missing tag throws
        // NullPointerException.
        int intValue = (Integer) view.getTag(2131230961);
        if (intValue > 0) {
            // Index 0 has no predecessor; label n is traversed after H.get(n - 1).
            nodeInfo.setTraversalAfter((View) d.H.get(intValue - 1));
        }
        info.i(L.i.a(view.isSelected(), 0, 1, intValue, 1));
        nodeInfo.setClickable(true);
        info.b(L.e_2.e);
    }

    @Override
    public final boolean g(View view, int action, Bundle bundle) {
        // 16 is ACTION_CLICK: simulate a tap in the middle of the label.
        if (action == 16) {
            long uptimeMillis = SystemClock.uptimeMillis();
            ClockFaceView clockFaceView = this.d;
            // getHitRect fills E with the label's bounds in its parent's coordinates, and the
            // center of E becomes the tap point.
            view.getHitRect(clockFaceView.E);
            float centerX = clockFaceView.E.centerX();
            float centerY = clockFaceView.E.centerY();
            // A down event (action 0) and then an up event (action 1) at the same time and point
            // make up one tap.
            clockFaceView.D.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 0, centerX, centerY, 0));
            clockFaceView.D.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 1, centerX, centerY, 0));
            return true;
        }
        // Any other action falls through to the base delegate.
        return super.g(view, action, bundle);
    }
}
