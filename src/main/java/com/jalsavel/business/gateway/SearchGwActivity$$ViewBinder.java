/*
 * Binds SearchGwActivity's searchBtn and circleImg for ButterKnife. bind looks each view up by id
 * in the source, casts it, stores it in the target's field and returns an unbinder that holds the
 * target. Unbinding clears both fields and drops the target, so a second unbind throws
 * IllegalStateException.
 */
package com.jalsavel.business.gateway;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalsavel.business.R;

public class SearchGwActivity$$ViewBinder<T extends SearchGwActivity> implements ViewBinder<T> {
  @Override public InnerUnbinder<T> bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails if the layout lacks this id, and its error names the quoted field.
    view = finder.findRequiredView(source, R.id.searchBtn, "field 'searchBtn'");
    target.searchBtn = finder.castView(view, R.id.searchBtn, "field 'searchBtn'");
    view = finder.findRequiredView(source, R.id.circleImg, "field 'circleImg'");
    target.circleImg = finder.castView(view, R.id.circleImg, "field 'circleImg'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SearchGwActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.searchBtn = null;
      target.circleImg = null;
    }
  }
}
