/*
 * Holds the views of one send-record row so that FasongjiluAdapter.getView can rebind a recycled
 * row without repeating its findViewById lookups.
 */
package com.jalsavel.business.taskmanage.pwdmanage.fasongjilu;

import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FasongjiluHolder {
	public TextView pwdType;
	public TextView validStart;
	public TextView pwdTopRight;
	public TextView validEnd;
	public TextView pwdMiddleRight;
	public TextView pwdBottomLeft;
	public TextView pwdBottomRight;
	public ImageButton btnXiangqing;
	public RelativeLayout btnSendMsg;
	
}
