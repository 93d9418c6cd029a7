/*
 * Runs a three-tab key management screen: sending a key, viewing send records and deleting keys.
 * initView binds the tabs and panels, builds the MyKeyDel, MyKeyFsju and MyKeyManager helpers with
 * this activity as their context, and marks the send tab as selected. onClick swaps panels. Each
 * tab click hides the detail panel, shows one content panel and hides the other two. It gives the
 * clicked tab its selected drawable and colour and resets the other two to their selector
 * drawables and white text. The record and delete tabs then call queryKeyRecord on their helper.
 */
package com.jalsavel.business.taskmanage.keymanage;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.taskmanage.keymanage.delkey.MyKeyDel;
import com.jalsavel.business.taskmanage.keymanage.fasongjilu.MyKeyFsju;

public class KeyManageActivity extends BaseActivity implements
        View.OnClickListener {

    RelativeLayout backBtn;
    ImageButton btnClose;

    RelativeLayout keyContentRel;
    /** 发送记录 */
    RelativeLayout fasongjiluRel;
    /** 删除钥匙 */
    RelativeLayout delKeyRel;

    ImageView imgFskey, imgFsjl, imgDelkey;
    TextView tvFskey, tvFsjl, tvDelkey;

    /**
     * Tab containers; their clicks are routed to onClick by view id.
     */
    RelativeLayout tabFskey, tabFsjl, tabDelkey;

    /** 钥匙的发送任务及发送任务设置等 */
    MyKeyManager myKeyManager;
    /** 钥匙发放记录 */
    MyKeyFsju myKeyFsju;
    MyKeyDel myKeyDel;

    /**
     * Detail panel, hidden by the close button and by every tab switch.
     */
    RelativeLayout xiangqingRel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initView, because every findViewById there, including those in the
        // MyKeyManager constructor, looks up views in this layout.
        setContentView(R.layout.activity_key_manage);
        initView();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        myKeyDel = new MyKeyDel(this);
        myKeyFsju = new MyKeyFsju(this);

        // The action bar is set up before its back button and title are bound.
        ActionBarUtil.initNormalActionbar(getSupportActionBar());
        // 返回
        backBtn = (RelativeLayout) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.titleTv);
        title.setText("钥匙管理");

        keyContentRel = (RelativeLayout) findViewById(R.id.keyContentRel);
        fasongjiluRel = (RelativeLayout) findViewById(R.id.fasongjiluRel);
        delKeyRel = (RelativeLayout) findViewById(R.id.delKeyRel);

        imgFskey = (ImageView) findViewById(R.id.imgFskey);
        imgFsjl = (ImageView) findViewById(R.id.imgFsjl);
        imgDelkey = (ImageView) findViewById(R.id.imgDelkey);

        tvFskey = (TextView) findViewById(R.id.tvFskey);
        tvFsjl = (TextView) findViewById(R.id.tvFsjl);
        tvDelkey = (TextView) findViewById(R.id.tvDelkey);

        tabFskey = (RelativeLayout) findViewById(R.id.tabFskey);
        tabFsjl = (RelativeLayout) findViewById(R.id.tabFsjl);
        tabDelkey = (RelativeLayout) findViewById(R.id.tabDelkey);

        tabFskey.setOnClickListener(this);
        tabFsjl.setOnClickListener(this);
        tabDelkey.setOnClickListener(this);

        // Only the send tab is styled as selected at startup; the other two tabs keep the look the
        // layout gives them until a tab is clicked.
        imgFskey.setBackgroundResource(R.drawable.tab_fasongyaoshi_pre);
        tvFskey.setTextColor(getResources().getColor(R.color.tab_selected_color));

        TextView btnRight = (TextView) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.GONE);

        // Built after setContentView because its constructor looks up the send-form views in this
        // activity's layout.
        myKeyManager = new MyKeyManager(this);

        // 钥匙详情
        xiangqingRel = (RelativeLayout) findViewById(R.id.xiangqingRel);
        btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                // The keyboard is hidden only when the input method is active and some view has
                // focus, because the window token comes from the focused view.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive() && getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                this.finish();
                break;
            case R.id.btnClose:
                xiangqingRel.setVisibility(View.GONE);
                break;
            // The three tab cases follow the same pattern: one content panel becomes visible and
            // exactly one tab gets its selected drawable and selected colour.
            case R.id.tabFskey:
                xiangqingRel.setVisibility(View.GONE);
                keyContentRel.setVisibility(View.VISIBLE);
                fasongjiluRel.setVisibility(View.GONE);
                delKeyRel.setVisibility(View.GONE);

                imgFskey.setBackgroundResource(R.drawable.tab_fasongyaoshi_pre);
                tvFskey.setTextColor(getResources().getColor(R.color.tab_selected_color));

                imgFsjl.setBackgroundResource(R.drawable.tab_fasongjilu_selector);
                tvFsjl.setTextColor(getResources().getColor(R.color.white));

                imgDelkey.setBackgroundResource(R.drawable.tab_delkey_selector);
                tvDelkey.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.tabFsjl:
                xiangqingRel.setVisibility(View.GONE);
                keyContentRel.setVisibility(View.GONE);
                fasongjiluRel.setVisibility(View.VISIBLE);
                delKeyRel.setVisibility(View.GONE);

                imgFskey.setBackgroundResource(R.drawable.tab_fasongkey_selector);
                tvFskey.setTextColor(getResources().getColor(R.color.white));

                imgFsjl.setBackgroundResource(R.drawable.tab_fasongjilu_pre);
                tvFsjl.setTextColor(getResources().getColor(R.color.tab_selected_color));

                imgDelkey.setBackgroundResource(R.drawable.tab_delkey_selector);
                tvDelkey.setTextColor(getResources().getColor(R.color.white));

                // The record list is queried again on every switch to this tab, not only on the
                // first one.
                myKeyFsju.queryKeyRecord();
                break;
            case R.id.tabDelkey:
                xiangqingRel.setVisibility(View.GONE);
                keyContentRel.setVisibility(View.GONE);
                fasongjiluRel.setVisibility(View.GONE);
                delKeyRel.setVisibility(View.VISIBLE);
                imgFskey.setBackgroundResource(R.drawable.tab_fasongkey_selector);
                tvFskey.setTextColor(getResources().getColor(R.color.white));
                imgFsjl.setBackgroundResource(R.drawable.tab_fasongjilu_selector);
                tvFsjl.setTextColor(getResources().getColor(R.color.white));
                imgDelkey.setBackgroundResource(R.drawable.tab_shanchuyaoshi_pre);
                tvDelkey.setTextColor(getResources().getColor(R.color.tab_selected_color));
                // Like the record tab, the delete tab calls queryKeyRecord on its helper each time
                // it is selected.
                myKeyDel.queryKeyRecord();
                break;
        }
    }
}
