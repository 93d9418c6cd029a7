/*
 * Binds a list of task rows, each a map of string fields, to the timing-task list view, reusing
 * row views through an AmmeterTimingHolder kept as the view tag. Rows whose status is the pending
 * text get live modify and cancel actions. Modify opens AmmeterTimingSetActivity with the task id
 * and the emCode from the hosting activity's intent. Cancel asks for confirmation before passing
 * the id to a helper. Other rows get grey buttons with no listeners. The context must be an
 * Activity, because both actions and the helper cast it.
 */
package com.jalsavel.business.ammeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AmmeterTimingAdapter extends BaseAdapter { 
	/**
	 * 任务列表
	 */
	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;
	Context context;
	AmmeterTimingHelper ammeterTimingHelper;
	
	/**
	 * The list passed in is kept as the same object, not copied, so an owner can add rows to it
	 * and then call notifyDataSetChanged; a null list is replaced by an empty one.
	 */
	public AmmeterTimingAdapter(Context ct, List<Map<String, String>> list) {
		context=ct;
		// This helper is separate from any helper that built the adapter, with its own task list
		// and queue; confirmed cancels go through it, and its constructor reads views from the
		// activity's current layout.
		this.ammeterTimingHelper=new AmmeterTimingHelper(context);
		mInflater = LayoutInflater.from(context);
		if (list != null) {
            this.mList = list;
        } else {
            this.mList = new ArrayList<Map<String, String>>();
        }
	}
	
	public List<Map<String, String>> getAmeterTaskList() {
		return mList;
	}
	
	@Override
	public int getCount() {
		if(mList == null){
			return 0;
		}
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String taskNum;
		AmmeterTimingHolder holder = null;
		// A new row view is inflated only when there is none to reuse; its child views are looked
		// up once and cached in the tag.
		if (convertView == null) {
			holder = new AmmeterTimingHolder();
			convertView = mInflater.inflate(R.layout.ammeter_timing_item, null);
			holder.taskNum = (TextView) convertView.findViewById(R.id.taskNum);
			holder.taskType = (TextView) convertView.findViewById(R.id.taskType);
			holder.taskTime = (TextView) convertView.findViewById(R.id.taskTime);
			holder.taskStatus = (TextView) convertView.findViewById(R.id.taskStatus);
			holder.taskModify = (TextView) convertView.findViewById(R.id.taskModify);
			holder.taskCancel = (TextView) convertView.findViewById(R.id.taskCancel);
			convertView.setTag(holder);
		} else {
			holder = (AmmeterTimingHolder) convertView.getTag();
		}
		// The task id is held in a final local because the click listeners below capture it.
		taskNum=mList.get(position).get("taskNum");
		holder.taskNum.setText(taskNum);
		holder.taskType.setText(mList.get(position).get("taskType"));
		// Each row must have a taskTime of at least 16 characters, and only the first 16 are
		// shown; a value shaped like yyyy-MM-dd HH:mm:ss would appear as yyyy-MM-dd HH:mm.
		holder.taskTime.setText(mList.get(position).get("taskTime").substring(0,16));
		holder.taskStatus.setText(mList.get(position).get("taskStatus"));
		
		// The status text comes from TaskStatusEnums.getStatus, so only rows mapped from the code
		// "init" match here; each row must carry a taskStatus entry.
		if(mList.get(position).get("taskStatus").equals("待执行")){
			holder.taskModify.setTextColor(context.getResources().getColor(R.color.colorPrimary));
			holder.taskCancel.setTextColor(context.getResources().getColor(R.color.colorPrimary));
			holder.taskModify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("taskId", taskNum);
					intent.putExtra("emCode", ((Activity) context).getIntent().getStringExtra("emCode"));
					intent.setClass(context, AmmeterTimingSetActivity.class);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.enter,R.anim.exit);
				}
			});
			holder.taskCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(context)
					.setTitle("取消自动断电")
					.setMessage(R.string.ammeter_task_cancel)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// 点击“确定取消任务”后的操作
									ammeterTimingHelper.cancelOutageTask(taskNum);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							}).show();
				}
			});
		}else{
			// A reused view may still hold listeners from a pending row, so they are removed here
			// as well as greyed out.
			holder.taskModify.setTextColor(context.getResources().getColor(R.color.valuetv));
			holder.taskCancel.setTextColor(context.getResources().getColor(R.color.valuetv));
			holder.taskModify.setOnClickListener(null);
			holder.taskCancel.setOnClickListener(null);
		}
		return convertView;
	}
	
}
