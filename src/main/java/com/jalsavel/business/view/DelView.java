/*
 * Confirmation overlay inflated from a layout. show makes it visible, and the cancel button hides
 * it again. The delete button hides it and then calls the DelCallback set through setDelCallback.
 * The caller sets the title and message text before showing it.
 */
package com.jalsavel.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.R;

public class DelView extends RelativeLayout implements OnClickListener{
    RelativeLayout delInclude;
    LinearLayout cancelBtn;
    LinearLayout delBtn;
    TextView delTv;
    TextView delTitle;
    private DelCallback delCallback;
    public void setDelCallback(DelCallback callback){
        this.delCallback = callback;
    }
   public DelView(Context context, AttributeSet attrs) {
        super(context, attrs);
       LayoutInflater.from(context).inflate(R.layout.del_include, this);
       delBtn=(LinearLayout)findViewById(R.id.delBtn);
       delTv=(TextView)findViewById(R.id.delTxt);
       delTitle=(TextView)findViewById(R.id.delTitle);
       cancelBtn = (LinearLayout)findViewById(R.id.cancelBtn);
       cancelBtn.setOnClickListener(this);
       delBtn.setOnClickListener(this);
       delInclude = (RelativeLayout)findViewById(R.id.delInclude);
       // The overlay gets a listener too, so taps on it are consumed rather than reaching views
       // below; onClick has no case for it, so they do nothing.
       delInclude.setOnClickListener(this);
    }
    public void show(){
        delInclude.setVisibility(VISIBLE);
    }
    public void setDelTxt(String txt){
       delTv.setText(txt);
    }
    public void setDelTitle(String txt){
       delTitle.setText(txt);
    }
    /**
    * 不需要取消按钮时 可以隐藏取消按钮
    * */
    public void hideCancelBtn(){
       cancelBtn.setVisibility(GONE);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancelBtn:
                delInclude.setVisibility(GONE);
                break;
            case R.id.delBtn:
                delInclude.setVisibility(GONE);
                // Needs a callback set through setDelCallback before delete is tapped; the overlay
                // is already hidden when the callback runs.
                delCallback.doConfirm();
                break;
        }
    }
}
