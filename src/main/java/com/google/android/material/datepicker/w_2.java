package com.google.android.material.datepicker;

import android.widget.TextView;

import h1.V_2;

/**
 * View holder whose entire item view is one TextView, kept in t for binding.
 */
public final class w_2 extends V_2 {
    public final TextView t;

    public w_2(TextView t) {
        super(t);
        this.t = t;
    }
}
