/*
 * Caches one row's views as that row's tag, so DelKeyAdapter.getView can rebind recycled rows
 * without looking them up again.
 */
package com.jalsavel.business.taskmanage.keymanage.delkey;

import android.widget.ImageButton;
import android.widget.TextView;

public class DelKeyHolder {
    public TextView gainCode;
    public ImageButton btnXiangqing;
    public TextView validStart;
    public TextView keyUser;
    public TextView validEnd;
    public TextView keyStatus;
    public ImageButton btnDelKey;
}
