/*
 * Lets a user sign in with a mobile number and an SMS code. Clicks reach the handlers through the
 * ButterKnife bindings made in onCreate. The get-code handler validates the number, encrypts it
 * and posts a code request, while the login handler checks both fields and the agreement box
 * before calling AccountHelper.loginByPhone. Both requests do their network work on an RxJava io
 * thread and update views back on the main thread. codeTimer is the state they share: a code reply
 * with status 1000 starts it, it keeps the get-code button disabled while running, and onDestroy
 * cancels it.
 */
package cn.ralvitor.ecalendar.sync;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.SpannableStringUtils;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.settings.UserProtocolActivity;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.weather.cool.R;

import com.google.gson.JsonParser;

import java.util.Hashtable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginMobileActivity extends EFragmentActivity {
    /**
     * Each bound field stays null until ButterKnife.bind runs in onCreate, so nothing may read
     * them before then.
     */
    @BindView(R.id.ll_root)
    FrameLayout mRootLayout;
    @BindView(R.id.clear_mobile_iv)
    ImageView mClearMobileIv;
    @BindView(R.id.login_mobile_edit)
    EditText mLoginMobileEdit;
    @BindView(R.id.login_code_edit)
    EditText mLoginCodeEdit;
    @BindView(R.id.get_code_btn)
    TextView mGetCodeBtn;
    @BindView(R.id.btn_login)
    Button mLoginBtn;
    @BindView(R.id.protocol_check)
    AppCompatCheckBox mProtocolCheck;
    @BindView(R.id.protocol_txt)
    TextView mProtocolTxt;
    @BindView(R.id.loading_view)
    LoadingView mLoadingView;
    /**
     * Built once in initViews, started only when a code request answers status 1000, and cancelled
     * in onDestroy.
     */
    private CountDownTimer codeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mobile);
        // Binding must follow setContentView, because views are looked up in the inflated layout,
        // and must precede initViews, which uses the bound fields.
        ButterKnife.bind(this);
        initViews();
    }

    private void initViews() {
        applyTheme(mRootLayout);
        initProtocolText();
        // Locks the "get code" button for 60 seconds after a code was sent
        codeTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mGetCodeBtn.setEnabled(false);
                // Whole seconds come from integer division, so 59500 ms left shows 59; the button
                // is disabled again on every tick.
                mGetCodeBtn.setText(getString(R.string.login_count_time,millisUntilFinished/1000));
            }

            @Override
            public void onFinish() {
                // Once the countdown ends, the button accepts clicks again and gets back its
                // original label.
                mGetCodeBtn.setEnabled(true);
                mGetCodeBtn.setText(getString(R.string.login_get_code));
            }
        };
        mLoginMobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the number field holds text, so it disappears
                // after a clear or when every character is deleted.
                mClearMobileIv.setVisibility(TextUtils.isEmpty(s)?View.GONE:View.VISIBLE);
            }
        });
    }

    private void initProtocolText() {
        // Builds one line of grey text with two clickable parts: the user protocol opens
        // UserProtocolActivity and the privacy policy opens WebViewActivity at the URL CommonUtils
        // supplies.
        SpannableStringUtils.Builder builder = new SpannableStringUtils.Builder()
                .append(getText(R.string.login_agree_protocol))
                .setForegroundColor(ContextCompat.getColor(this, R.color.color_666666))
                .append(getText(R.string.common_user_protocol))
                .setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(LoginMobileActivity.this,UserProtocolActivity.class);
                        LoginMobileActivity.this.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Replaces the default link look with the blue color and no underline; the
                        // privacy link below uses the same styling.
                        ds.setColor(ContextCompat.getColor(LoginMobileActivity.this, R.color.color_52A5FF));
                        ds.setUnderlineText(false);
                    }
                })
                .append(getText(R.string.common_and))
                .setForegroundColor(ContextCompat.getColor(this, R.color.color_666666))
                .append(getText(R.string.common_privacy_policy))
                .setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        WebViewActivity.start(LoginMobileActivity.this, CommonUtils.getPrivacyUrl(LoginMobileActivity.this));
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(ContextCompat.getColor(LoginMobileActivity.this, R.color.color_52A5FF));
                        ds.setUnderlineText(false);
                    }
                });
        mProtocolTxt.setText(builder.create());
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpans and
        // neither link opens.
        mProtocolTxt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from writing to the button after the activity is gone.
        if(codeTimer != null){
            codeTimer.cancel();
        }
    }

    @OnClick(R.id.btn_back)
    public void onBtnBackClicked() {
        onBackPressed();
    }

    @OnClick(R.id.get_code_btn)
    public void onGetCodeBtnClicked() {
        // Empty and malformed numbers are rejected with separate toasts before any request is
        // made.
        String mobile = mLoginMobileEdit.getText().toString();
        if (StringUtils.isEmpty(mobile)) {
            CommonUtils.showToast(this, getString(R.string.login_mobile_can_not_empty));
            return;
        }
        if (!CommonUtils.isPhoneNumber(mobile)) {
            CommonUtils.showToast(this, getString(R.string.login_mobile_error));
            return;
        }
        SystemUtils.hideKeyboard(this);
        // The number is sent encrypted by EcalendarLib, and "sms" is passed through as the request
        // type.
        requestCode(EcalendarLib.getInstance().doTheEncrypt(mobile,1), "sms");
    }

    @OnClick(R.id.clear_mobile_iv)
    public void onClearMobileIvClicked() {
        mLoginMobileEdit.getText().clear();
    }

    @OnClick(R.id.btn_login)
    public void onBtnLoginClicked() {
        // An empty value in either field shows the same empty-mobile toast.
        String mobile = mLoginMobileEdit.getText().toString();
        String code = mLoginCodeEdit.getText().toString();
        SystemUtils.hideKeyboard(this);
        if (StringUtils.isEmpty(mobile) || StringUtils.isEmpty(code)) {
            CommonUtils.showToast(this, getString(R.string.login_mobile_can_not_empty));
            return;
        }
        if (!CommonUtils.isPhoneNumber(mobile)) {
            CommonUtils.showToast(this, getString(R.string.login_mobile_error));
            return;
        }
        // Login starts only when the agreement box is checked; the mobile is passed as typed, not
        // encrypted.
        if (mProtocolCheck.isChecked()) {
            login(mobile, code);
        } else {
            CommonUtils.showToast(this, getString(R.string.login_agree_tip));
        }
    }

    /**
     * Builds the parameter table, lets HttpManager add its shared parameters and posts to the
     * verify-code URL on an io thread; the reply string is parsed into a JsonObject before the
     * main thread reads it.
     */
    private void requestCode(String mobile, String type) {
        Observable.create((Observable.OnSubscribe<String>) subscriber -> {
            Hashtable<String, String> hashtable = new Hashtable<>();
            hashtable.put("usr", mobile);
            hashtable.put("app_key", "YOUR_APP_KEY");
            hashtable.put("type", type);
            HttpManager.addCommonParams(ApplicationManager.appContext, hashtable);
            subscriber.onNext(HttpManager.getInstance().postData(ApiUrls.verifyCodeUrl, hashtable));
            subscriber.onCompleted();
        })
                .map(json -> new JsonParser().parse(json)
                        .getAsJsonObject())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> {
                    Logger.log("get code " + json);
                    int status = json.get("status").getAsInt();
                    // Status 1000 shows the sent toast and starts the countdown, 1002 shows the
                    // phone-number error, and any other status shows nothing.
                    if (status == 1000) {
                        CommonUtils.showToast(this, R.string.identify_send_ok);
                        codeTimer.start();
                        return;
                    } else if (status == 1002) {
                        CommonUtils.showToast(this, R.string.errorPhoneNum);
                        return;
                    }
                }, throwable -> {
                    // A network or JSON parse failure lands here and shows the generic failure
                    // toast.
                    throwable.printStackTrace();
                    CommonUtils.showToast(this, R.string.identify_fail);
                });
    }

    private void login(String mobile, String code) {
        // loginByPhone blocks, so it runs on the io thread; a null result is turned into an error
        // instead of a value.
        Observable.create((Observable.OnSubscribe<SynLoginBean>)
                subscriber -> {
                    SynLoginBean loginBean = AccountHelper.loginByPhone(mobile, code, this);
                    if (loginBean != null) {
                        subscriber.onNext(loginBean);
                    } else {
                        subscriber.onError(new Throwable("login bean is null"));
                    }
                    subscriber.onCompleted();
                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(() -> {
                    mLoadingView.setText(getString(R.string.login_ing_text));
                    mLoadingView.setVisibility(View.VISIBLE);
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> mLoadingView.setVisibility(View.GONE))
                .subscribe(
                        loginBean -> {
                            // Status 1000 closes the screen with RESULT_OK, 1002 and 1005 show the
                            // mobile and code errors, and other statuses leave the screen as it
                            // is.
                            if (StringUtils.isEqual(loginBean.status, "1000")) {
                                finishWithOk();
                            } else if (StringUtils.isEqual(loginBean.status, "1002")) {
                                CommonUtils.showToast(this, R.string.login_mobile_error);
                            } else if (StringUtils.isEqual(loginBean.status, "1005")) {
                                CommonUtils.showToast(this, R.string.login_code_error);
                            }
                        },
                        Throwable::printStackTrace
                );
    }

    private void finishWithOk(){
        // RESULT_OK tells the activity that started this one for a result that login succeeded.
        setResult(RESULT_OK);
        closeActivity();
    }
}
