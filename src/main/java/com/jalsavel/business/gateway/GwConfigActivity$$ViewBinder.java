/*
 * Connects nine view fields of the gateway configuration page to the views found by id in a given
 * source, and returns an unbinder that later sets those same fields to null. Each view is looked
 * up as required and cast to its field's type, so a missing or wrongly typed view fails during
 * binding instead of at first use. The returned unbinder keeps the target until unbind is called;
 * a second call throws.
 */
package com.jalsavel.business.gateway;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalsavel.business.R;

public class GwConfigActivity$$ViewBinder<T extends com.jalsavel.business.gateway.GwConfigActivity> implements ViewBinder<T> {

  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup but returned only after all nine fields are set,
    // so if a lookup throws, no unbinder reaches the caller.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.wifiPzBtn, "field 'wifiPzBtn'");
    target.wifiPzBtn = (ImageView) finder.castView(view, R.id.wifiPzBtn, "field 'wifiPzBtn'");
    view = finder.findRequiredView(source, R.id.pzCsBtn, "field 'pzCsBtn'");
    target.pzCsBtn = (ImageView) finder.castView(view, R.id.pzCsBtn, "field 'pzCsBtn'");
    view = finder.findRequiredView(source, R.id.wifiPzRel, "field 'wifiPzRel'");
    target.wifiPzRel = (RelativeLayout) finder.castView(view, R.id.wifiPzRel, "field 'wifiPzRel'");
    view = finder.findRequiredView(source, R.id.pzCsRel, "field 'pzCsRel'");
    target.pzCsRel = (RelativeLayout) finder.castView(view, R.id.pzCsRel, "field 'pzCsRel'");
    view = finder.findRequiredView(source, R.id.gwConfig, "field 'gwConfig'");
    target.gwConfig = (RelativeLayout) finder.castView(view, R.id.gwConfig, "field 'gwConfig'");
    view = finder.findRequiredView(source, R.id.accountEt, "field 'accountEt'");
    target.accountEt = (EditText) finder.castView(view, R.id.accountEt, "field 'accountEt'");
    view = finder.findRequiredView(source, R.id.pwdEt, "field 'pwdEt'");
    target.pwdEt = (EditText) finder.castView(view, R.id.pwdEt, "field 'pwdEt'");
    view = finder.findRequiredView(source, R.id.configBtn, "field 'configBtn'");
    target.configBtn = (ImageView) finder.castView(view, R.id.configBtn, "field 'configBtn'");
    view = finder.findRequiredView(source, R.id.circleImg, "field 'circleImg'");
    target.circleImg = (ImageView) finder.castView(view, R.id.circleImg, "field 'circleImg'");
    return unbinder;
  }

  /**
   * Overridable hook, so a subclass can return an unbinder that also clears fields of its own.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.jalsavel.business.gateway.GwConfigActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Because target is set to null after the first unbind, any repeat call ends here, and each
      // binding can be released only once.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the fields that bind assigns, so the page drops its references to the views;
     * a field added to bind must also be cleared here.
     */
    protected void unbind(T target) {
      target.wifiPzBtn = null;
      target.pzCsBtn = null;
      target.wifiPzRel = null;
      target.pzCsRel = null;
      target.gwConfig = null;
      target.accountEt = null;
      target.pwdEt = null;
      target.configBtn = null;
      target.circleImg = null;
    }
  }
}
