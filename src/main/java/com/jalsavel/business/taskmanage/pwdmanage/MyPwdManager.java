/*
 * Fills the two validity fields of the host Activity: the start is the current time and the end is
 * the same time plus a chosen number of days, both at minute precision.
 */
package com.jalsavel.business.taskmanage.pwdmanage;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.jalsavel.business.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @describe 密码有效期显示
 */
class MyPwdManager {
	/**
	 * Must be an Activity; the constructor casts it to find the two fields.
	 */
	Context context;
	EditText validStart;
	EditText validEnd;
	
	
	public MyPwdManager(Context context) {
		this.context = context;
		validStart = (EditText)((Activity)context).findViewById(R.id.validStart);
		validEnd = (EditText)((Activity)context).findViewById(R.id.validEnd);
	}
	
	/**
	 * @describe 显示指定天数时间
	 * @param day
	 */
	protected void showTime(int day){
		Calendar calendar = Calendar.getInstance();
		// The start field is rewritten on every call, even for a day count the switch does not
		// handle.
		validStart.setText(getTime(calendar.getTime()));  //此刻时间
		// Only 1, 2, 3, 5 and 7 set an end time; any other value leaves validEnd as it was. For
		// example, day 3 at 10:15 gives an end three days later at 10:15.
		switch (day) {
		case 1:
			calendar.add(Calendar.DATE, 1);
			validEnd.setText(getTime(calendar.getTime()));
			break;
		case 2:
			calendar.add(Calendar.DATE, 2);
			validEnd.setText(getTime(calendar.getTime()));
			break;
		case 3:
			calendar.add(Calendar.DATE, 3);
			validEnd.setText(getTime(calendar.getTime()));
			break;
		case 5:
			calendar.add(Calendar.DATE, 5);
			validEnd.setText(getTime(calendar.getTime()));
			break;
		case 7:
			calendar.add(Calendar.DATE, 7);
			validEnd.setText(getTime(calendar.getTime()));
			break;

		default:
			break;
		}
	}
	
	protected String getTime(Date date){
		// A new formatter is made per call; seconds are dropped by the pattern.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
	}
	
}
