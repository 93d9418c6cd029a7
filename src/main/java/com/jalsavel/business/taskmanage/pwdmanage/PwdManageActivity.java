/*
 * Drives the password management screen: it builds one helper object per password feature, wires a
 * single click listener to four password-type buttons, three bottom tabs, a details panel and its
 * close button, and hides the features that the user's saved privilege string does not grant.
 * onClick dispatches on the view id. Each branch swaps backgrounds, text colours and visibilities
 * so that one panel per group is shown. Opening the send-record or void tab asks the matching
 * helper to query, and a child screen that returns result code 111 triggers the void query again.
 * initView has to run after setContentView because it depends on findViewById.
 */
package com.jalsavel.business.taskmanage.pwdmanage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.taskmanage.pwdmanage.fasongjilu.MyPwdRecord;
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.MyPwdZuofei;

/**
 * 密码管理
 */
public class PwdManageActivity extends BaseActivity implements View.OnClickListener {
	RelativeLayout backBtn;

	/**
	 * The four password-type buttons. The selected button gets its "_pre" drawable and the others
	 * get their selector drawables, set again in every branch of onClick.
	 */
	ImageButton btnYcx,btnMmjhm,btnSzmm,btnTbmmrw;
	ScrollView yicixingmimaRel,mimajihuomaRel,shezhimimaRel,tongbumimaRel;//一次性密码，密码激活码，设置密码,同步密码任务
	RelativeLayout pwdContentRel,fasongjiluRel,zuofeiRel;//密码内容，发送记录，作废密码
	ImageView imgFsmm, imgFsjl, imgZfmm;
	TextView tvFsmm, tvFsjl, tvZfmm;
	RelativeLayout tabFsmm, tabFsjl, tabZfmm;

	RelativeLayout xiangqingRel;// 详情界面
	ImageButton btnClose;

	/**
	 * These helpers are constructed with this activity. onClick passes type values to three of
	 * them and asks the record and void helpers to query.
	 */
	MyYcxmm myYcxmm;
	MyMmjhm myMmjhm;
	MySzmm mySzmm;
	MyTbmm myTbmm;
	MyPwdRecord myPwdRecord;
	MyPwdZuofei myPwdZuofei;
	MyPwdManager myPwdManager;

	/**
	 * The user preferences file. initPwdBtn reads its "privilegeList" entry, which defaults to an
	 * empty string.
	 */
	SharedPreferences spUser;

	/**
	 * onClick passes this value to the setting and sync helpers.
	 */
	private final int TYPE_DEFAULT = 111;
	/**
	 * onClick passes this value to the activation-code helper.
	 */
	private final int TYPE_MIMAJIHUOMA = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be inflated before initView, or every findViewById call there returns
		// null.
		setContentView(R.layout.activity_pwd_manage);
		initView();
	}

	private void initView(){
		myYcxmm = new MyYcxmm(this);
		myMmjhm = new MyMmjhm(this);
		mySzmm = new MySzmm(this);
		myTbmm = new MyTbmm(this);
		myPwdRecord = new MyPwdRecord(this);
		myPwdZuofei = new MyPwdZuofei(this);
		// This must be assigned before initPwdBtn runs further down, because that method reads
		// from spUser.
		spUser = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);

		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText("密码管理");

		pwdContentRel = (RelativeLayout) findViewById(R.id.pwdContentRel);
		fasongjiluRel = (RelativeLayout) findViewById(R.id.fasongjiluRel);
		zuofeiRel = (RelativeLayout) findViewById(R.id.zuofeiRel);
		imgFsmm = (ImageView) findViewById(R.id.imgFsmm);
		imgFsjl = (ImageView) findViewById(R.id.imgFsjl);
		imgZfmm = (ImageView) findViewById(R.id.imgZfmm);
		tvFsmm = (TextView) findViewById(R.id.tvFsmm);
		tvFsjl = (TextView) findViewById(R.id.tvFsjl);
		tvZfmm = (TextView) findViewById(R.id.tvZfmm);
		tabFsmm = (RelativeLayout) findViewById(R.id.tabFsmm);
		tabFsjl = (RelativeLayout) findViewById(R.id.tabFsjl);
		tabZfmm = (RelativeLayout) findViewById(R.id.tabZfmm);
		tabFsmm.setOnClickListener(this);
		tabFsjl.setOnClickListener(this);
		tabZfmm.setOnClickListener(this);
		// On start the send-password tab is styled as selected, which matches what the tabFsmm
		// branch of onClick sets.
		imgFsmm.setBackgroundResource(R.drawable.tab_fasongmima_pre);
		tvFsmm.setTextColor(getResources().getColor(R.color.tab_selected_color));

		yicixingmimaRel = (ScrollView) findViewById(R.id.yicixingmimaRel);
		mimajihuomaRel = (ScrollView) findViewById(R.id.mimajihuomaRel);
		shezhimimaRel = (ScrollView) findViewById(R.id.shezhimimaRel);
		tongbumimaRel = (ScrollView) findViewById(R.id.tongbumimaRel);
		TextView right_btn = (TextView) findViewById(R.id.btnRight);
		right_btn.setVisibility(View.GONE);

		btnYcx = (ImageButton) findViewById(R.id.btnYcx);
		btnYcx.setOnClickListener(this);
		// The one-time button starts highlighted, even if initPwdBtn hides it later because the
		// privilege is missing.
		btnYcx.setBackgroundResource(R.drawable.btn_yicixingmima_pre);

		btnMmjhm = (ImageButton) findViewById(R.id.btnMmjhm);
		btnMmjhm.setOnClickListener(this);

		btnSzmm = (ImageButton) findViewById(R.id.btnSzmm);
		btnSzmm.setOnClickListener(this);

		btnTbmmrw = (ImageButton) findViewById(R.id.btnTbmmrw);
		btnTbmmrw.setOnClickListener(this);

		// This runs only after all four buttons and panels have been looked up, because it reads
		// and changes their visibility.
		initPwdBtn();

		myPwdManager = new MyPwdManager(this);

		xiangqingRel = (RelativeLayout) findViewById(R.id.xiangqingRel);
		xiangqingRel.setOnClickListener(this);

		btnClose = (ImageButton) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
	}

	/**
	 * Each privilege is tested as a substring of one stored string. For example, "once,pwd" keeps
	 * the one-time, setting and sync controls and hides the activation-code controls. The empty
	 * default hides all of them.
	 */
	private void initPwdBtn(){
		String privilegeList = spUser.getString("privilegeList","");
		//一次性密码
		if(!privilegeList.contains("once")){
			btnYcx.setVisibility(View.GONE);
			yicixingmimaRel.setVisibility(View.GONE);
		}
		//激活码
		if(!privilegeList.contains("activatecode")){
			btnMmjhm.setVisibility(View.GONE);
			mimajihuomaRel.setVisibility(View.GONE);
		}
		//密码设置与同步
		if(!privilegeList.contains("pwd")){
			btnSzmm.setVisibility(View.GONE);
			btnTbmmrw.setVisibility(View.GONE);
			shezhimimaRel.setVisibility(View.GONE);
			tongbumimaRel.setVisibility(View.GONE);
		}
		// The first granted panel is shown, checked in the order one-time, activation code,
		// password setting. For "activatecode,pwd" the activation-code panel becomes visible. The
		// sync panel is never forced visible here, and when no privilege matches, no panel is
		// forced visible.
		if(btnYcx.getVisibility() == View.GONE){
			if(btnMmjhm.getVisibility() == View.GONE){
				if(btnSzmm.getVisibility() != View.GONE){
					shezhimimaRel.setVisibility(View.VISIBLE);
				}
			} else {
				mimajihuomaRel.setVisibility(View.VISIBLE);
			}
		} else {
			yicixingmimaRel.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		// One listener serves every clickable view registered in initView. Ids not handled here
		// fall through to default and do nothing.
		switch (v.getId()) {
			case R.id.backBtn:
				// 收起键盘
				final InputMethodManager inputMgr = (InputMethodManager) this
						.getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is hidden only when an input method is active and a view has focus.
				// The null check avoids calling getWindowToken on a missing focus view before
				// finish closes the screen.
				if (inputMgr.isActive()) {
					if (getCurrentFocus() != null)
						inputMgr.hideSoftInputFromWindow(
								this.getCurrentFocus().getWindowToken(), 0);
				}
				finish();
				break;
			case R.id.btnClose:
				// Close only hides the details panel and leaves the tabs and password panels as
				// they are.
				xiangqingRel.setVisibility(View.GONE);
				break;
			case R.id.btnYcx:
				// Every button branch sets all four backgrounds and all four panel visibilities,
				// so exactly one panel is left visible whatever state came before.
				btnYcx.setBackgroundResource(R.drawable.btn_yicixingmima_pre);
				btnMmjhm.setBackgroundResource(R.drawable.mimajihuoma_selector);
				btnSzmm.setBackgroundResource(R.drawable.shezhimima_selector);
				btnTbmmrw.setBackgroundResource(R.drawable.tongbumima_selector);
				yicixingmimaRel.setVisibility(View.VISIBLE);
				mimajihuomaRel.setVisibility(View.GONE);
				shezhimimaRel.setVisibility(View.GONE);
				tongbumimaRel.setVisibility(View.GONE);
				break;
			case R.id.btnMmjhm:
				// The activation-code helper gets type 0 before its panel is shown.
				myMmjhm.setType(TYPE_MIMAJIHUOMA);
				btnYcx.setBackgroundResource(R.drawable.yicixingmima_selector);
				btnMmjhm.setBackgroundResource(R.drawable.btn_jihuoma_pre);
				btnSzmm.setBackgroundResource(R.drawable.shezhimima_selector);
				btnTbmmrw.setBackgroundResource(R.drawable.tongbumima_selector);
				yicixingmimaRel.setVisibility(View.GONE);
				mimajihuomaRel.setVisibility(View.VISIBLE);
				shezhimimaRel.setVisibility(View.GONE);
				tongbumimaRel.setVisibility(View.GONE);
				break;
			case R.id.btnSzmm:
				// The setting helper gets TYPE_DEFAULT (111) before its panel is shown. The sync
				// branch does the same for its helper.
				mySzmm.setType(TYPE_DEFAULT);
				btnYcx.setBackgroundResource(R.drawable.yicixingmima_selector);
				btnMmjhm.setBackgroundResource(R.drawable.mimajihuoma_selector);
				btnSzmm.setBackgroundResource(R.drawable.btn_shezhimima_pre);
				btnTbmmrw.setBackgroundResource(R.drawable.tongbumima_selector);
				yicixingmimaRel.setVisibility(View.GONE);
				mimajihuomaRel.setVisibility(View.GONE);
				shezhimimaRel.setVisibility(View.VISIBLE);
				tongbumimaRel.setVisibility(View.GONE);
				break;
			case R.id.btnTbmmrw:
				myTbmm.setType(TYPE_DEFAULT);
				btnYcx.setBackgroundResource(R.drawable.yicixingmima_selector);
				btnMmjhm.setBackgroundResource(R.drawable.mimajihuoma_selector);
				btnSzmm.setBackgroundResource(R.drawable.shezhimima_selector);
				btnTbmmrw.setBackgroundResource(R.drawable.btn_tongbumimarenwu_pre);
				yicixingmimaRel.setVisibility(View.GONE);
				mimajihuomaRel.setVisibility(View.GONE);
				shezhimimaRel.setVisibility(View.GONE);
				tongbumimaRel.setVisibility(View.VISIBLE);
				break;
			case R.id.tabFsmm:
				// Each tab branch also hides the details panel, so switching tabs never leaves it
				// open over the new content.
				xiangqingRel.setVisibility(View.GONE);
				pwdContentRel.setVisibility(View.VISIBLE);
				fasongjiluRel.setVisibility(View.GONE);
				zuofeiRel.setVisibility(View.GONE);
				imgFsmm.setBackgroundResource(R.drawable.tab_fasongmima_pre);
				tvFsmm.setTextColor(getResources().getColor(
						R.color.tab_selected_color));
				imgFsjl.setBackgroundResource(R.drawable.tab_fasongjilu_selector);
				tvFsjl.setTextColor(getResources().getColor(R.color.white));
				imgZfmm.setBackgroundResource(R.drawable.tab_zuofeimima_selector);
				tvZfmm.setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.tabFsjl:
				xiangqingRel.setVisibility(View.GONE);
				pwdContentRel.setVisibility(View.GONE);
				fasongjiluRel.setVisibility(View.VISIBLE);
				zuofeiRel.setVisibility(View.GONE);
				imgFsmm.setBackgroundResource(R.drawable.tab_fasongmima_selector);
				tvFsmm.setTextColor(getResources().getColor(R.color.white));
				imgFsjl.setBackgroundResource(R.drawable.tab_fasongjilu_pre);
				tvFsjl.setTextColor(getResources().getColor(R.color.tab_selected_color));
				imgZfmm.setBackgroundResource(R.drawable.tab_zuofeimima_selector);
				tvZfmm.setTextColor(getResources().getColor(R.color.white));
				// The send records are queried again each time this tab is selected, not only the
				// first time.
				myPwdRecord.queryPwdRecord();
				break;
			case R.id.tabZfmm:
				xiangqingRel.setVisibility(View.GONE);
				pwdContentRel.setVisibility(View.GONE);
				fasongjiluRel.setVisibility(View.GONE);
				zuofeiRel.setVisibility(View.VISIBLE);
				imgFsmm.setBackgroundResource(R.drawable.tab_fasongmima_selector);
				tvFsmm.setTextColor(getResources().getColor(R.color.white));
				imgFsjl.setBackgroundResource(R.drawable.tab_fasongjilu_selector);
				tvFsjl.setTextColor(getResources().getColor(R.color.white));
				imgZfmm.setBackgroundResource(R.drawable.tab_zuofeimima_pre);
				tvZfmm.setTextColor(getResources().getColor(R.color.tab_selected_color));
				// Opening the void tab re-queries in the same way. onActivityResult uses the same
				// call to refresh after a child screen returns.
				myPwdZuofei.queryPwdRecord();
				break;
			default:
				break;
		}
	}

	// 子界面返回结果码 111 时刷新作废密码记录
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked. requestCode is ignored, so any child screen returning 111
		// causes the refresh, and any other code does nothing.
		switch (resultCode) {
			case 111:
				myPwdZuofei.queryPwdRecord();
				break;
			default:
				break;
		}
	}
}
