/*
 * Screen for fetching a task by code. Once the layout is set, MyExtract binds the views and at
 * once loads the image shown on btnYzm, and btnTiqu submits the request. On destroy the request
 * queue, if one was built, is stopped.
 */
package com.jalsavel.business.tenant.extract;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.jalsavel.business.R;

public class ExtractTaskActivity extends Activity implements View.OnClickListener{
    ImageButton btnTiqu;
    MyExtract myExtract;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extrac_task);
        initView();
    }

    private void initView(){
        btnTiqu=(ImageButton)findViewById(R.id.btnTiqu);
        btnTiqu.setOnClickListener(this);
        myExtract=new MyExtract(this);
        myExtract.queryYzmUrl();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // queryYzmUrl in initView normally builds the queue already, but the check covers a queue
        // that was never created.
        if (myExtract.mQueue != null) {
            myExtract.mQueue.stop();
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnTiqu:
                myExtract.extracTask();
                break;
            default:
                break;
        }
    }

}
