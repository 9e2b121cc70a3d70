/*
 * Adapter that maps each position to a month, counted from a starting month held in the
 * constraints object c, with the item count taken from c.r. The constructor checks that the three
 * month entries it reads from c are in order and precomputes a height e from a dimension resource
 * times p_2.d. It also sets the inherited b flag. b(i) turns a position into the timestamp of the
 * first day of that month, and d inflates month views that take height e when the fullscreen
 * attribute is set.
 */
package com.google.android.material.datepicker;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import h1.H_2;
import h1.V_2;
import h1.y_2;

import java.util.Calendar;

public final class s_2 extends y_2 {
    public final int e;
    public final b_2 c;
    public final C.g_2 d;

    public s_2(ContextThemeWrapper contextThemeWrapper, b_2 c, C.g_2 d) {
        o_2 firstPage = c.l;
        o_2 lastPage = c.m;
        o_2 currentPage = c.o;
        // Order is compared on the l values, and equal values pass, so the current entry may
        // coincide with either end.
        if (firstPage.l.compareTo(currentPage.l) > 0) {
            throw new IllegalArgumentException("firstPage cannot be after currentPage");
        }
        if (currentPage.l.compareTo(lastPage.l) > 0) {
            throw new IllegalArgumentException("currentPage cannot be after lastPage");
        }
        int daysInWeek = p_2.d;
        // Example: with p_2.d at 7 and a 40 px dimension, e is 280 px, or 320 px when the
        // fullscreen attribute is set.
        e = contextThemeWrapper.getResources().getDimensionPixelSize(2131100281) * daysInWeek
                + (m_2.E(contextThemeWrapper, android.R.attr.windowFullscreen)
                        ? contextThemeWrapper.getResources().getDimensionPixelSize(2131100281) : 0);
        this.c = c;
        this.d = d;
        // The b flag is set only while a.a() is false, which the message ties to the adapter
        // having no registered observers.
        if (a.a()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        b = true;
    }

    @Override
    public final int a() {
        return c.r;
    }

    @Override
    public final long b(int i) {
        // Position i is an offset in months from c.l.l (Calendar field 2 is MONTH, 5 is
        // DAY_OF_MONTH), so i = 2 from a March start gives the 1st of May.
        Calendar calendar = v_2.a(c.l.l);
        calendar.add(2, i);
        calendar.set(5, 1);
        Calendar monthCalendar = v_2.a(calendar);
        monthCalendar.get(2);
        monthCalendar.get(1);
        monthCalendar.getMaximum(7);
        monthCalendar.getActualMaximum(5);
        monthCalendar.getTimeInMillis();
        return monthCalendar.getTimeInMillis();
    }

    @Override
    public final void c(V_2 viewHolder, int i) {
        r_2 monthViewHolder = (r_2) viewHolder;
        b_2 constraints = this.c;
        Calendar calendar = v_2.a(constraints.l.l);
        calendar.add(2, i);
        o_2 month = new o_2(calendar);
        monthViewHolder.t.setText(month.c());
        MaterialCalendarGridView gridView = (MaterialCalendarGridView) monthViewHolder.u.findViewById(2131230966);
        if (gridView.a() != null && month.equals(gridView.a().a)) {
            gridView.invalidate();
            gridView.a().getClass();
            throw null;
        }
        new p_2(month, constraints);
        throw null;
    }

    @Override
    public final V_2 d(ViewGroup viewGroup) {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(2131427408, viewGroup, false);
        // In fullscreen the view fills the parent's width and takes the precomputed height e, and
        // the holder receives true; otherwise the inflated layout params are kept.
        if (m_2.E(viewGroup.getContext(), android.R.attr.windowFullscreen)) {
            linearLayout.setLayoutParams(new H_2(-1, e));
            return new r_2(linearLayout, true);
        }
        return new r_2(linearLayout, false);
    }
}
