/*
 * Shows the screen for a lock's other operations. It sets the layout, puts the numberName extra in
 * the action bar title and hides the right-hand button, then hands the remaining buttons to
 * OtherHelper.
 */
package com.jalsavel.business.taskmanage.other;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

/**
 * 任务管理-其他操作
 *
 */
public class OtherActivity extends BaseActivity implements View.OnClickListener{
    RelativeLayout backBtn;
    OtherHelper otherHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other);
        initView();
    }

    private void initView() {
        ActionBarUtil.initNormalActionbar(getSupportActionBar());
        backBtn = (RelativeLayout)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        TextView titleTv = (TextView)findViewById(R.id.titleTv);
        titleTv.setText(getIntent().getStringExtra("numberName"));
        TextView btnRight = (TextView)findViewById(R.id.btnRight);
        btnRight.setVisibility(View.GONE);
        // OtherHelper has to be built after setContentView, because its constructor looks up views
        // in this layout and reads the mac, number and logidx extras from this activity's intent.
        otherHelper = new OtherHelper(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // Only the back button is handled here; the operation buttons register OtherHelper as
            // their listener.
            case R.id.backBtn:
                finish();
                break;
        }
    }
}
