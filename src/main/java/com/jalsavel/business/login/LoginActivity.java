/*
 * Shows the login screen: it binds the form views, then hands them to a MyLogin that fills,
 * validates and submits them. The login button runs the local check before any network call, and
 * the tenant button opens one of two task screens depending on saved task data. Views must be
 * bound before MyLogin is created, since MyLogin writes saved values into those fields.
 */
package com.jalsavel.business.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pgyersdk.update.PgyUpdateManager;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.tenant.TenantTaskActivity;
import com.jalsavel.business.tenant.extract.ExtractTaskActivity;

/*登录界面*/
public class LoginActivity extends Activity{
	MyLogin myLogin;
	EditText usernameEdit;
	EditText passwordEdit;
	EditText companyEdit;
	ImageView loginBtn;
	TextView warnTv;
	ImageButton iamTenant;
	/**
	 * Set in onCreate to the most recently created instance, giving other code a static handle to
	 * it.
	 */
	public static LoginActivity instance;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		ButterKnife.bind(this);
		myLogin=new MyLogin(LoginActivity.this, usernameEdit, passwordEdit, companyEdit, warnTv);
		instance = this;
		//蒲公英检查更新
		PgyUpdateManager.register(this);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCurrentFocus()!=null) {
			// Touching outside a text field hides the soft keyboard; the event counts as handled
			// only when hiding succeeds.
			return  ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
	public void onClick(){
		if (myLogin.localCheck()) {
			myLogin.login();
		}
	}
	public void goToTenantpage(){
		SharedPreferences sp=getSharedPreferences(MyEntity.TenantTaskFile, 0);
		String taskJson=sp.getString("data","");
		// An empty string or an empty JSON array means no saved tenant tasks, so the extract task
		// screen opens instead.
		if (!taskJson.equals("")&&!taskJson.equals("[]")) {
			Intent intent=new Intent(LoginActivity.this,TenantTaskActivity.class);
			startActivity(intent);
		}
		else {
			Intent intent=new Intent(LoginActivity.this,ExtractTaskActivity.class);
			startActivity(intent);
		}
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}
}
