/*
 * Connects LoginMobileActivity to its layout: the constructor finds each view by id in source,
 * casts it to the field's type, assigns it, and gives the four clickable views debouncing
 * listeners that call the matching handler. Those views are also kept here so unbind can detach
 * their listeners; unbind then nulls every field and the stored target, so it can run only once.
 */
package cn.ralvitor.ecalendar.sync;

import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ralvitor.ecalendar.common.LoadingView;
import cn.weather.cool.R;

public class LoginMobileActivity_ViewBinding implements Unbinder {
  private LoginMobileActivity target;

  /**
   * These four references exist only so unbind can remove the click listeners set in the
   * constructor.
   */
  private View clearMobileView;

  private View getCodeView;

  private View loginView;

  private View backView;

  @UiThread
  public LoginMobileActivity_ViewBinding(final LoginMobileActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws an exception naming the field if the id is missing or the view has
    // another type.
    target.mLoginMobileEdit = Utils.findRequiredViewAsType(source, R.id.login_mobile_edit, "field 'mLoginMobileEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.clear_mobile_iv, "field 'mClearMobileIv' and method 'onClearMobileIvClicked'");
    target.mClearMobileIv = Utils.castView(view, R.id.clear_mobile_iv, "field 'mClearMobileIv'", ImageView.class);
    clearMobileView = view;
    // DebouncingOnClickListener drops a click that arrives before the previous one has been reset,
    // so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearMobileIvClicked();
      }
    });
    target.mLoginCodeEdit = Utils.findRequiredViewAsType(source, R.id.login_code_edit, "field 'mLoginCodeEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.get_code_btn, "field 'mGetCodeBtn' and method 'onGetCodeBtnClicked'");
    target.mGetCodeBtn = Utils.castView(view, R.id.get_code_btn, "field 'mGetCodeBtn'", TextView.class);
    getCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGetCodeBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'mLoginBtn' and method 'onBtnLoginClicked'");
    target.mLoginBtn = Utils.castView(view, R.id.btn_login, "field 'mLoginBtn'", Button.class);
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnLoginClicked();
      }
    });
    target.mProtocolCheck = Utils.findRequiredViewAsType(source, R.id.protocol_check, "field 'mProtocolCheck'", AppCompatCheckBox.class);
    target.mProtocolTxt = Utils.findRequiredViewAsType(source, R.id.protocol_txt, "field 'mProtocolTxt'", TextView.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.loading_view, "field 'mLoadingView'", LoadingView.class);
    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.ll_root, "field 'mRootLayout'", FrameLayout.class);
    // The back button has a handler but no field, so only its view is stored.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBtnBackClicked'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnBackClicked();
      }
    });
  }
  @Override
  public void unbind() {
    LoginMobileActivity target = this.target;
    // A second unbind finds target null and throws instead of touching already cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoginMobileEdit = null;
    target.mClearMobileIv = null;
    target.mLoginCodeEdit = null;
    target.mGetCodeBtn = null;
    target.mLoginBtn = null;
    target.mProtocolCheck = null;
    target.mProtocolTxt = null;
    target.mLoadingView = null;
    target.mRootLayout = null;

    // Removing listeners keeps the views from calling back into the unbound activity.
    clearMobileView.setOnClickListener(null);
    clearMobileView = null;
    getCodeView.setOnClickListener(null);
    getCodeView = null;
    loginView.setOnClickListener(null);
    loginView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
