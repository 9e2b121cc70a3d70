/*
 * Abstract ConstraintLayout that inflates a fixed layout into itself. Its background is the shape
 * drawable C, whose four corner fields e to h share one o2.h(0.5F) size and whose fill starts as
 * opaque white (-1). A dimension attribute is read into B. Each child added or removed re-posts
 * the runnable A to the view's handler, dropping any pending copy first, so a burst of changes
 * runs it once. Subclasses supply e(), which also runs when inflation finishes.
 */
package com.google.android.material.timepicker;

import K.T_2;

import T.u_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.WeakHashMap;

import o2.j_2;

public abstract class e_2 extends ConstraintLayout {
    public final o2.g_2 C;
    public int B;
    public final u_2 A;

    public e_2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 2130903751);
        LayoutInflater.from(context).inflate(2131427389, this);
        C = new o2.g_2();
        o2.h cornerSize = new o2.h(0.5F);
        j_2 builder = C.l.a.e();
        builder.e = cornerSize;
        builder.f = cornerSize;
        builder.g = cornerSize;
        builder.h = cornerSize;
        C.setShapeAppearanceModel(builder.a());
        // This fill stays until setBackgroundColor replaces it.
        C.j(ColorStateList.valueOf(-1));
        WeakHashMap weakHashMap = T_2.a;
        setBackground(C);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, U1.a_2.t, 2130903751, 0);
        // Index 0 of the U1.a_2.t attributes, defaulting to 0 when it is not set.
        B = attributes.getDimensionPixelSize(0, 0);
        A = new u_2(5, this);
        attributes.recycle();
    }

    @Override
    public final void addView(View view, int i, ViewGroup.LayoutParams layoutParams) {
        super.addView(view, i, layoutParams);
        // A child without an id (-1 is View.NO_ID) gets a generated one, so it can be referenced
        // in constraints.
        if (view.getId() == -1) {
            WeakHashMap weakHashMap = T_2.a;
            view.setId(View.generateViewId());
        }
        Handler handler = getHandler();
        // Before the view is attached, getHandler() returns null, and no update is posted then.
        if (handler != null) {
            u_2 updateRunnable = A;
            // Removing first keeps at most one pending copy of A in the queue.
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        e();
    }

    @Override
    public final void onViewRemoved(View view) {
        super.onViewRemoved(view);
        Handler handler = getHandler();
        if (handler != null) {
            u_2 updateRunnable = A;
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);
        }
    }

    @Override
    public final void setBackgroundColor(int i) {
        // Only C's fill changes, so the shaped background stays in place instead of being swapped
        // for a plain color.
        C.j(ColorStateList.valueOf(i));
    }

    public abstract void e();
}
