/*
 * Stand-in for Android-PickerView 3.x's WheelView (com.bigkoo.pickerview, 3.x served by no
 * registry): only the divider type the app passes to TimePickerView.Builder. The stand-in picks
 * through the platform's pickers, which draw their own dividers.
 */
package com.bigkoo.pickerview.lib;

public class WheelView {
	public enum DividerType {
		FILL
	}
}
