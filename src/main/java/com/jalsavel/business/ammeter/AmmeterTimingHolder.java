package com.jalsavel.business.ammeter;

import android.widget.TextView;

/**
 * Caches the row's views so recycled rows skip lookups.
 */
public class AmmeterTimingHolder {
	public TextView taskNum;// 任务编号
	
	public TextView taskType;// 任务类型
	
	public TextView taskTime;// 任务时间
	
	public TextView taskStatus;// 任务状态
	
	public TextView taskModify;// 修改按钮
	
	public TextView taskCancel;// 取消按钮
}
