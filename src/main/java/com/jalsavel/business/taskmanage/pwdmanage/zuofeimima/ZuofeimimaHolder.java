/*
 * Caches one inflated row's text views and four buttons so ZuofeimimaAdapter.getView can refill a
 * recycled row without repeated findViewById lookups.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima;

import android.widget.ImageButton;
import android.widget.TextView;

public class ZuofeimimaHolder {
	public TextView validStart;
	public TextView validEnd;
	public TextView password;
	public TextView usedman;
	public TextView status;
	public ImageButton btnZjzf;//直接作废
	public ImageButton btnRtrzf;//任务作废
	public ImageButton btnZf;//作废
	public ImageButton btnXiangqing;//详情
}
