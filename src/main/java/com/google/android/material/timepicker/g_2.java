/*
 * Click listener that keeps a TimePickerView reference l for its onClick handler.
 */
package com.google.android.material.timepicker;

import android.view.View;

public final class g_2 implements View.OnClickListener {
    public final TimePickerView l;

    public g_2(TimePickerView l) {
        this.l = l;
    }

    @Override
    public final void onClick(View view) {
        int i = TimePickerView.B;
        l.getClass();
    }
}
