/*
 * Opens the task screen for a tapped list row, passing that row's "propertyId" as a string extra
 * and playing the enter and exit animations; the context given must be an Activity, since it is
 * cast to one.
 */
package com.jalsavel.business.property.jalsavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.jalsavel.business.R;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;

import java.util.List;
import java.util.Map;

/*
 * ListView Item点击监听
 */
public class MyItemClickListenerJalsavel implements AdapterView.OnItemClickListener {
	
	Context context;

	Intent intent;

	List<Map<String, Object>> propertyList;

	public MyItemClickListenerJalsavel(List<Map<String, Object>> propertyList,
			Context context) {
		this.propertyList = propertyList;
		this.context = context;
		intent = ((Activity) context).getIntent();

	}

	// 单击，发送Intent类型的消息，用于跳转下一个界面
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try {
			Bundle bundle = new Bundle();
			// Rows are read at position - 1, so tapped position 1 maps to list entry 0; position 0
			// or a position past the end throws, which the catch below only prints, so nothing
			// opens.
			bundle.putString("propertyId", propertyList.get(position - 1)
					.get("propertyId").toString());
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(context, TaskJalsavelActivity.class);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.enter,
					R.anim.exit);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
