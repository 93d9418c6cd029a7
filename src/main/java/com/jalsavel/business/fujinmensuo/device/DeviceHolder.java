/*
 * Holds one list row's name text, signal text and strength icon so they are looked up once.
 */
package com.jalsavel.business.fujinmensuo.device;

import android.widget.ImageView;
import android.widget.TextView;

public class DeviceHolder {
	
	public TextView deviceName;     //设备名称 
	public TextView deviceRssi;           //设备信号强度
    public ImageView deviceStrength;  //信号强度图标
    
}
