/*
 * Adapter with one year per position, starting from the year in c.g0.l.n, with c.g0.q items.
 * Binding writes the year as locale-formatted digits. It then picks one of two content-description
 * strings, and one of two j0 styles, according to whether the year equals the year field of the
 * calendar from v_2.b(). Views are single TextViews inflated in d and wrapped in w_2.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import h1.V_2;
import h1.y_2;

import java.util.Locale;

public final class x_2 extends y_2 {
    public final k_2 c;

    public x_2(k_2 materialCalendar) {
        c = materialCalendar;
    }

    @Override
    public final int a() {
        return c.g0.q;
    }

    @Override
    public final void c(V_2 viewHolder, int i) {
        w_2 yearViewHolder = (w_2) viewHolder;
        Object[] args = new Object[1];
        k_2 materialCalendar = c;
        // Position i is a year offset, so a start year N with i = 5 shows N + 5.
        int year = materialCalendar.g0.l.n + i;
        TextView textView = yearViewHolder.t;
        Locale locale = Locale.getDefault();
        args[0] = year;
        // Formatting with the default locale makes the digits follow that locale's numbering
        // system.
        textView.setText(String.format(locale, "%d", args));
        Context context = textView.getContext();
        textView.setContentDescription(v_2.b().get(1) == year
                ? String.format(context.getString(2131755146), Integer.valueOf(year))
                : String.format(context.getString(2131755147), Integer.valueOf(year)));
        c_2 calendarStyle = materialCalendar.j0;
        // Field b of j0 is chosen for the matching year and field a for any other.
        if (v_2.b().get(1) == year) {
            o2.e_2 todayStyle = calendarStyle.b;
        } else {
            o2.e_2 defaultStyle = calendarStyle.a;
        }
        throw null;
    }

    @Override
    public final V_2 d(ViewGroup viewGroup) {
        TextView textView = (TextView) LayoutInflater.from(viewGroup.getContext()).inflate(2131427412, viewGroup, false);
        return new w_2(textView);
    }
}
