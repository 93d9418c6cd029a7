/*
 * Connects the seven view fields of BindActivity to views looked up by id in the given source, and
 * returns an unbinder that later sets those fields back to null. bind resolves each required view
 * and casts it to its field's type. The returned InnerUnbinder holds the activity until unbind
 * clears the fields and drops that reference, so a second unbind fails.
 */
package com.jalsavel.business.bind;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalsavel.business.R;

public class BindActivity$$ViewBinder<T extends BindActivity> implements ViewBinder<T> {

	/**
	 * The unbinder is created before any view is looked up. Each lookup passes a "field '...'"
	 * label that identifies the field to the finder, and castView checks the view against the
	 * field's declared type.
	 */
	@Override public Unbinder bind(final Finder finder, final T target, Object source) {
		InnerUnbinder<T> unbinder = createUnbinder(target);
		target.macSearchBtn = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.macSearchBtn, "field 'macSearchBtn'"), R.id.macSearchBtn, "field 'macSearchBtn'");
		target.macSearchEt = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.macSearchEt, "field 'macSearchEt'"), R.id.macSearchEt, "field 'macSearchEt'");
		target.errTv = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.errTv, "field 'errTv'"), R.id.errTv, "field 'errTv'");
		target.bleDeviceListview = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.bleDeviceListview, "field 'bleDeviceListview'"), R.id.bleDeviceListview, "field 'bleDeviceListview'");
		target.bindBtn = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.bindBtn, "field 'bindBtn'"), R.id.bindBtn, "field 'bindBtn'");
		target.bindCircle = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.bindCircle, "field 'bindCircle'"), R.id.bindCircle, "field 'bindCircle'");
		target.bindTv = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.bindTv, "field 'bindTv'"), R.id.bindTv, "field 'bindTv'");
		return unbinder;
	}

	/**
	 * Subclasses can override this hook to return their own InnerUnbinder subclass.
	 */
	protected InnerUnbinder<T> createUnbinder(T target) {
		return new InnerUnbinder<>(target);
	}

	/**
	 * Keeps the bound activity only until unbind() runs once. After that the reference is null,
	 * which makes the unbinder single-use.
	 */
	protected static class InnerUnbinder<T extends BindActivity> implements Unbinder {
		private T target;

		protected InnerUnbinder(T target) {
			this.target = target;
		}

		/**
		 * Final, so the null check always guards the one-time clearing. A second call throws
		 * because target was set to null after the first call.
		 */
		@Override public final void unbind() {
			if (target == null) throw new IllegalStateException("Bindings already cleared.");
			unbind(target);
			target = null;
		}

		/**
		 * Called only from unbind() with a non-null target. It releases the activity's references
		 * to all seven views.
		 */
		protected void unbind(T target) {
			target.macSearchBtn = null;
			target.macSearchEt = null;
			target.errTv = null;
			target.bleDeviceListview = null;
			target.bindBtn = null;
			target.bindCircle = null;
			target.bindTv = null;
		}
	}
}
