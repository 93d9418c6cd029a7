/*
 * Caches one Wi-Fi row's name text and strength icon for view reuse.
 */
package com.jalsavel.business.gateway;

import android.widget.ImageView;
import android.widget.TextView;

public class WifiHolder {
 	public TextView wifiName;
	public ImageView wifiStrength;
}
