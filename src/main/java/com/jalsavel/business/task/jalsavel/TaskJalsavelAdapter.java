/*
 * Adapter with exactly one row, whose view is the task_jalsavel_list layout filled in by
 * MyJalsavelTaskView when it is first inflated. A recycled view is returned unchanged, and the
 * empty holder serves only as its tag.
 */
package com.jalsavel.business.task.jalsavel;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalsavel.business.R;

public class TaskJalsavelAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	Context context;
	
	public TaskJalsavelAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		// Always one row, since the whole task list is built inside that row's view.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// There are no backing item objects.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaskJalsavelHolder holder;

		// 当列表第一次加载时，convertView会返回null
		if (convertView == null) {
			holder = new TaskJalsavelHolder();
			// 如果缓存不存在则加载layout布局
			convertView = mInflater.inflate(R.layout.task_jalsavel_list, null);
			MyJalsavelTaskView myTaskView = new MyJalsavelTaskView((Activity) context, convertView);
			// 加载Task列表
			myTaskView.initTaskView();
			convertView.setTag(holder); // 缓存View
		} else {
			holder = (TaskJalsavelHolder) convertView.getTag(); // 缓存View直接从Tag中读取
		}

		return convertView;
	}

}
