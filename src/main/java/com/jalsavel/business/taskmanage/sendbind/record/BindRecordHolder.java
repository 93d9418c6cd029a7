/*
 * Caches the five TextViews of one record row, so BindRecordAdapter can refill a recycled row
 * without looking its views up again.
 */
package com.jalsavel.business.taskmanage.sendbind.record;

import android.widget.TextView;

public class BindRecordHolder {
	public TextView peopleName;
	public TextView creatorTv;
	public TextView validStart;
	public TextView validEnd;
	public TextView sendTime;
}
