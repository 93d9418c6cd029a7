/*
 * Holds one lock row's three TextViews, cached as the row's tag.
 */
package com.jalsavel.business.gateway;

import android.widget.TextView;

public class LockHolder {
    public TextView lockName;
    public TextView lockAddress;
    public TextView lockStatus;
}
