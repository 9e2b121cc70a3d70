/*
 * Text watcher that mirrors edits into the l view of a ChipTextInputComboView, formatting them
 * with ChipTextInputComboView.a. Empty input, or input whose formatted form is empty, shows the
 * formatted "00" instead.
 */
package com.google.android.material.timepicker;

import android.text.Editable;
import android.text.TextUtils;

import i2.j_2;

public final class a_2 extends j_2 {
    public final ChipTextInputComboView l;

    public a_2(ChipTextInputComboView l) {
        this.l = l;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        boolean empty = TextUtils.isEmpty(editable);
        ChipTextInputComboView comboView = this.l;
        if (empty) {
            comboView.l.setText(ChipTextInputComboView.a(comboView, "00"));
            return;
        }
        String formatted = ChipTextInputComboView.a(comboView, editable);
        comboView.l.setText(TextUtils.isEmpty(formatted) ? ChipTextInputComboView.a(comboView, "00") : formatted);
    }
}
