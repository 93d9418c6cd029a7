/*
 * Caches a row's name TextView so NameAdapter skips repeated lookups.
 */
package com.jalsavel.business.view.peopleselect;

import android.widget.TextView;

public class NameHolder {
    public TextView userName;
}
