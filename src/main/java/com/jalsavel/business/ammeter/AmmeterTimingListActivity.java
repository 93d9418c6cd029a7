/*
 * Shows the timing-task list for the emCode passed in its intent and hands all loading to an
 * AmmeterTimingHelper. The list reloads from the first page on every resume and on
 * pull-to-refresh, and more rows are appended when the user scrolls to the bottom.
 */
package com.jalsavel.business.ammeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.view.xlistview.XListView;

public class AmmeterTimingListActivity extends BaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {
	
	private final String TAG = "TimingListActivity";

	AmmeterTimingHelper ammeterTimingHelper;

	XListView timingListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timing_list);
		initView();
	}

	private void initActionBarView() {
		// action bar 初始化
		ActionBarUtil.initTimingListActionbar(getSupportActionBar());
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		RelativeLayout addBtn = (RelativeLayout) findViewById(R.id.timingTaskAddBtn);
		addBtn.setOnClickListener(this);
	}

	private void initView() {
		initActionBarView();
		timingListView = (XListView)findViewById(R.id.timingListView);
		timingListView.setPullLoadEnable(true);// 设置底部自动加载
		timingListView.setXListViewListener(this);
		// The helper is created after setContentView because its constructor finds the list view
		// by id in this layout.
		ammeterTimingHelper=new AmmeterTimingHelper(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.timingTaskAddBtn:
			Intent intent = new Intent();
			// Only emCode is passed here, unlike the adapter's modify action, which also passes
			// taskId.
			intent.putExtra("emCode", getIntent().getStringExtra("emCode"));
			intent.setClass(this, AmmeterTimingSetActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resuming, including the first start and the return from the set screen, reloads from
		// offset 0 so new or edited tasks appear.
		ammeterTimingHelper.getAmmeterTimingList(true);
	}

	@Override
	public void onRefresh() {
		ammeterTimingHelper.getAmmeterTimingList(true);
	}

	@Override
	public void onLoadMore() {
		// A load-more passes false so the helper keeps the loaded rows and asks for the next page
		// at their count.
		ammeterTimingHelper.getAmmeterTimingList(false);
	}
}
