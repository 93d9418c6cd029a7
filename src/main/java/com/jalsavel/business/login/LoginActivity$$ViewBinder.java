/*
 * Binds LoginActivity's view fields from the layout and wires two click handlers when ButterKnife
 * binds the activity. Each field is found with findRequiredView and cast to its field type, so a
 * missing or mismatched view fails at bind time with the field named in the message. The returned
 * InnerUnbinder keeps the two clickable views so it can later detach their listeners and clear
 * every field, and it can be unbound only once.
 */
package com.jalsavel.business.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalsavel.business.R;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements
		ViewBinder<T> {
	@Override
	public Unbinder bind(final Finder finder, final T target, Object source) {
		InnerUnbinder<T> viewBinding = createUnbinder(target);
		target.usernameEdit = finder.castView(
				finder.findRequiredView(source, R.id.usernameEdit,
						"field 'usernameEdit'"), R.id.usernameEdit,
				"field 'usernameEdit'");
		target.passwordEdit = finder.castView(
				finder.findRequiredView(source, R.id.passwordEdit,
						"field 'passwordEdit'"), R.id.passwordEdit,
				"field 'passwordEdit'");
		target.companyEdit = finder.castView(
				finder.findRequiredView(source, R.id.companyEdit,
						"field 'companyEdit'"), R.id.companyEdit,
				"field 'companyEdit'");
		View view = finder.findRequiredView(source, R.id.loginBtn,
				"field 'loginBtn' and method 'onClick'");
		target.loginBtn = finder.castView(view, R.id.loginBtn, "field 'loginBtn'");
		viewBinding.loginBtnView = view;
		// The debouncing listener suppresses clicks fired in quick succession, so a double tap
		// starts one login attempt.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick();
			}
		});
		target.warnTv = finder.castView(
				finder.findRequiredView(source, R.id.warnTv, "field 'warnTv'"),
				R.id.warnTv, "field 'warnTv'");
		// The local view variable is reused for the second clickable view, whose listener calls
		// goToTenantpage.
		view = finder.findRequiredView(source, R.id.iamTenant,
				"field 'iamTenant' and method 'goToTenantpage'");
		target.iamTenant = finder.castView(view, R.id.iamTenant,
				"field 'iamTenant'");
		viewBinding.iamTenantView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.goToTenantpage();
			}
		});
		return viewBinding;
	}

	protected InnerUnbinder<T> createUnbinder(T target) {
		return new InnerUnbinder<>(target);
	}

	protected static class InnerUnbinder<T extends LoginActivity> implements
			Unbinder {
		private T target;

		View loginBtnView;

		View iamTenantView;

		protected InnerUnbinder(T target) {
			this.target = target;
		}

		@Override
		public final void unbind() {
			// A second unbind call throws, because target is nulled after the first.
			if (target == null)
				throw new IllegalStateException("Bindings already cleared.");
			unbind(target);
			target = null;
		}

		protected void unbind(T target) {
			target.usernameEdit = null;
			target.passwordEdit = null;
			target.companyEdit = null;
			// Listeners are cleared through the views stored at bind time rather than through the
			// target's fields, which are nulled here.
			loginBtnView.setOnClickListener(null);
			target.loginBtn = null;
			target.warnTv = null;
			iamTenantView.setOnClickListener(null);
			target.iamTenant = null;
		}
	}
}
