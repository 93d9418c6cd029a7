/*
 * Keeps a single public TextView field, ammeterName, and has no behaviour.
 */
package com.jalsavel.business.ammeter;

import android.widget.TextView;

public class AmmeterHolder {
	public TextView ammeterName;
}
