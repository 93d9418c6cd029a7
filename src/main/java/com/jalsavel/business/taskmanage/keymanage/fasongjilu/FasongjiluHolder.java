/*
 * Holds the six views of one send-record row so FasongjiluAdapter can rebind a recycled row
 * without searching for them again.
 */
package com.jalsavel.business.taskmanage.keymanage.fasongjilu;

import android.widget.ImageButton;
import android.widget.TextView;

public class FasongjiluHolder {
    public TextView gainCode;
    public ImageButton btnXiangqing;
    public TextView validStart;
    public TextView keyUser;
    public TextView validEnd;
    public TextView keyStatus;
}
