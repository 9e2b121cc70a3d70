package com.google.android.material.datepicker;

import java.util.LinkedHashSet;

/**
 * Abstract Y.q_2 subclass that only adds an insertion-ordered set e0 for subclasses.
 */
public abstract class t_2 extends Y.q_2 {
    public final LinkedHashSet e0 = new LinkedHashSet<>();
}
