/*
 * Screen listing the tasks of one property, with a back button, a closable detail panel and a
 * pull-to-refresh list. Each resume binds a fresh adapter and asks MyJalsavelTask to reload the
 * property info. Pulling the list also starts DataUploadService, so stored results and logs are
 * re-sent before the reload. MyJalsavelTask is created after the layout is set because its
 * constructor looks up the list view.
 */
package com.jalsavel.business.task.jalsavel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.service.DataUploadService;
import com.jalsavel.business.view.MyListView;

public class TaskJalsavelActivity extends BaseActivity implements View.OnClickListener{
	private String TAG = "TaskActivity";
	
    RelativeLayout backBtn; // ActionBar返回按钮
    RelativeLayout lockXqRel;
    ImageButton btnXqClose;
    private MyListView myListView;
    MyJalsavelTask myTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_jalsavel);
		initView();
	}
	
    private void initView() {
        // Reset to true when the screen is built and again on each refresh.
        MyEntity.CanClickFlag = true;
        ButterKnife.bind(this);
        myTask = new MyJalsavelTask(this);
        
        // 开启自定义ActionBar
        ActionBarUtil.initTaskActionBar(getSupportActionBar());
        
        // ActionBar返回按钮
        backBtn = (RelativeLayout) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        
        lockXqRel = (RelativeLayout) findViewById(R.id.lockXq);
        btnXqClose = (ImageButton) findViewById(R.id.btnXqClose);
        btnXqClose.setOnClickListener(this);
        
        myListView = (MyListView) findViewById(R.id.listView);
        setLVListener();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			this.finish();
			break;
		case R.id.btnXqClose:
			// Closing only hides the panel, which stays in the layout.
			lockXqRel.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	private void setLVListener(){
		// ListView添加下拉刷新事件
		myListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
		        // 加载Data线程应放在后台，不占用Ui线程，以实现实时刷新
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						try {
							Log.d(TAG, "refresh....");
							Intent intent = new Intent(TaskJalsavelActivity.this, DataUploadService.class);
				            startService(intent);
				            MyEntity.CanClickFlag = true;
				            myTask.getLodgeunitInfo();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume....");
		refreshTaskListView();
	}
	
	public void refreshTaskListView(){
		// Shows the refresh state first; getLodgeunitInfo ends it through onRefreshComplete on
		// every outcome.
		myListView.beginToRefresh(this); // ListView下拉
		
		TaskJalsavelAdapter adapter = new TaskJalsavelAdapter(this); // 绑定自定义Adapter
		myListView.setAdapter(adapter); // ListView设置Adapter
		adapter.notifyDataSetChanged(); // ListView通知有新数据更新
		// 重新加载数据(以便更新)
		myTask.getLodgeunitInfo();
	}
}
