/*
 * Shows the stored tenant tasks: the layout is set before MyTenant is created, because its
 * constructor looks up the list view, and pull-to-refresh is then hooked up. onResume asks the
 * server again each time the screen comes to the front.
 */
package com.jalsavel.business.tenant;

import android.app.Activity;
import android.os.Bundle;

import com.jalsavel.business.R;
import com.jalsavel.business.view.MyListView;

public class TenantTaskActivity extends Activity {
    MyListView tenantListView;
    MyTenant myTenant;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_task);
        tenantListView=(MyListView)findViewById(R.id.tenantListView);
        myTenant=new MyTenant(this);
        myTenant.setLVListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        myTenant.getValidTask();
    }
}
