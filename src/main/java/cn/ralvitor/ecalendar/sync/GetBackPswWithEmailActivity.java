/*
 * Password recovery screen where the user types either a phone number or an account/email. The
 * input decides which fields are posted to the reset endpoint, and the post runs on a worker
 * thread. That thread parses the JSON reply into shared fields (status, desc, secret, webUrl) and
 * reports the outcome as an integer message. The UI-thread handler reads those same fields to show
 * toasts, open the decoded link, or move to the phone verification screen. requestType must be set
 * before the thread starts, because the thread branches on it after a successful reply.
 */
package cn.ralvitor.ecalendar.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.weather.cool.R;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBackPswWithEmailActivity extends EFragmentActivity.EFragmentWrapper implements View.OnClickListener {
    /**
     * Single input for either a phone number or an account/email; its trimmed text picks the
     * request path and is passed on to the phone screen.
     */
    private EditText phoneEmailInput;
    private Button nextButton;
    private LoadingView loadingView;
    private SyncSettings syncSettings;
    /**
     * Written by the worker thread and read by messageHandler once the matching message arrives;
     * desc also chooses the toast shown for code 1005.
     */
    String status = "";
    String desc = "";
    /**
     * secret is the raw "sec" value from the reply's data object; webUrl is its decoded form,
     * which is passed to WebViewActivity.
     */
    String secret = "";
    String webUrl = "";
    private ViewGroup rootLayout;
    private Button backButton;
    /**
     * 0 after an empty-input click that sends nothing, 1 for a phone request, 2 for an
     * account/email request.
     */
    private int requestType = 0;
    /**
     * Static handle to the live instance, cleared in onDestroy only while it still points here.
     */
    public static Activity currentActivity;

    /**
     * Lowers each char code by 17, then Base64-decodes the result with default flags and builds a
     * String from the bytes using the platform charset. Example: a char with code 82 becomes 65,
     * 'A'. An empty input yields an empty string, which sendResetRequest treats as failure.
     */
    public static String decodeSecret(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0, j = chars.length; i < j; i++) {
            int code = chars[i];
            code = code - 17;
            chars[i] = (char) code;
        }

        final String base64 = new String(chars);
        final byte[] bytes = Base64.decode(base64, 0);
        return new String(bytes);
    }

    /**
     * Reports only through messageHandler codes: 0 shows loading, 2 means an empty reply, 1000
     * opens the link, 1005 is a server rejection, 1007 is any other failure, and 1010 means a
     * phone code was sent.
     */
    private void sendResetRequest(final Context context, final String user_name, final String email, final String phone) {
        new Thread() {
            public void run() {
                // Message 0 is queued first so the loading view is shown before the blocking post.
                messageHandler.sendEmptyMessage(0);
                try {
                    Hashtable<String, String> hashtable = new Hashtable<String, String>();
                    hashtable.put("user_name", user_name);
                    hashtable.put("email", email);
                    hashtable.put("phone", phone);
                    // Adds the shared request parameters to the same table before it is posted.
                    HttpManager.addCommonParams(ApplicationManager.appContext, hashtable);
                    String result = HttpManager.getInstance().postData(ApiUrls.resetPwdRequestUrl, hashtable);
                    // An empty or null reply counts as a connection failure (code 2), not a parse
                    // error.
                    if (TextUtils.isEmpty(result)) {
                        messageHandler.sendEmptyMessage(2);
                    } else {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.has("desc")) {
                            desc = jsonObj.getString("desc");
                        }

                        if (jsonObj.has("status")) {
                            status = jsonObj.getString("status");
                        }

                        // Success needs both desc "OK" and status "1000"; a mismatch in either
                        // falls to the failure branch. Phone requests then report 1010, and
                        // account requests go on to read the link.
                        if (desc.equals("OK") && status.equals("1000")) {
                            if (requestType == 1) {
                                messageHandler.sendEmptyMessage(1010);
                            } else if (requestType == 2) {
                                JSONObject subObj = null;
                                if (jsonObj.has("data")) {
                                    subObj = jsonObj.getJSONObject("data");
                                }

                                if (subObj != null && subObj.has("sec")) {
                                    secret = subObj.getString("sec");
                                }
                                // 1000 is sent only when the decoded text is non-empty. Otherwise
                                // it is reported as an unknown failure (1007).
                                webUrl = decodeSecret(secret);
                                if (!TextUtils.isEmpty(webUrl)) {
                                    messageHandler.sendEmptyMessage(1000);
                                } else {
                                    messageHandler.sendEmptyMessage(1007);
                                }
                            }
                        } else {
                            // Status 1005 is a specific rejection whose reason is in desc; any
                            // other failure becomes the generic 1007.
                            if (status.equals("1005")) {
                                messageHandler.sendEmptyMessage(1005);
                            } else {
                                messageHandler.sendEmptyMessage(1007);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a field of the wrong type, ends as the generic failure
                    // 1007.
                    messageHandler.sendEmptyMessage(1007);
                }
            }
        }.start();
    }

    /**
     * Called once from initViews on the input field.
     */
    private void focusAndShowKeyboard(final View view) {
        // Focus the view, then open the soft keyboard after a short delay
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The keyboard request runs once, 300 ms later, on the Timer's own thread; cancel() inside
        // the task stops the Timer so its thread ends.
        final java.util.Timer timer = new java.util.Timer();
        timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, 0);
                timer.cancel();
            }
        }, 300);
    }

    private boolean isValidEmail(String email) {
        Pattern p = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9._-]+@([a-zA-Z0-9-_]+\\.)+(com|gov|net|com\\.cn|edu\\.cn)$");
        Matcher m = p.matcher(email);
        return m.matches();
    }


    private void initViews() {
        syncSettings = SyncSettings.getInstance(GetBackPswWithEmailActivity.this);
        rootLayout = (ViewGroup) findViewById(R.id.linearLayout_root);
        phoneEmailInput = (EditText) findViewById(R.id.editText_phone_email);
        focusAndShowKeyboard(phoneEmailInput);
        nextButton = (Button) findViewById(R.id.button1);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        loadingView = (LoadingView) findViewById(R.id.ll_progress);
        // Setting even a null listener makes the view clickable, so the loading overlay absorbs
        // taps instead of passing them to the buttons beneath.
        loadingView.setOnClickListener(null);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                String input = phoneEmailInput.getText().toString().trim();
                // Empty input sends no request; it resets requestType to 0 and shows an error on
                // the field in black text.
                if (input.equals("")) {
                    requestType = 0;
                    phoneEmailInput.setError(Html.fromHtml("<font color=\"#000000\">" + getResources().getString(R.string.canNotNull) + "</font>"));
                    phoneEmailInput.requestFocus();
                } else {
                    // Input recognised as a phone number is sent only in the phone field. Anything
                    // else is sent as both user_name and email, with no format check here.
                    if (CommonUtils.isPhoneNumber(input)) {
                        requestType = 1;
                        sendResetRequest(getApplicationContext(), "", "", input);
                    } else {
                        requestType = 2;
                        sendResetRequest(getApplicationContext(), input, input, "");
                    }
                }
                break;
            // The identify button has no action on this screen.
            case R.id.btn_identify:

                break;

            case R.id.btn_back:
                // Hides the keyboard for the input field, then closes the screen.
                InputMethodManager imm = (InputMethodManager) GetBackPswWithEmailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(phoneEmailInput.getWindowToken(), 0);
                finish();
                break;
        }
    }

    /**
     * Created during construction on the UI thread, so its messages run there; all view changes
     * happen here, while the worker thread only posts codes.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped, so a late reply cannot touch views
            // or start screens.
            if (isFinishing())
                return;
            switch (msg.what) {
                case 0:
                    loadingView.setText(getResources().getString(R.string.pleaseWait));
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                // Account-path success: hides the loading view and keyboard, opens the decoded
                // link with isNeedHandleUrl false, and closes this screen.
                case 1000:
                    loadingView.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) GetBackPswWithEmailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneEmailInput.getWindowToken(), 0);
                    Intent webIntent = new Intent(GetBackPswWithEmailActivity.this, WebViewActivity.class);
                    webIntent.putExtra("webTitle", getResources().getString(R.string.findpwd));
                    webIntent.putExtra("webUrl", webUrl);
                    webIntent.putExtra("isNeedHandleUrl", false);
                    startActivity(webIntent);
                    finish();
                    break;
                case 1005:
                    loadingView.setVisibility(View.GONE);
                    // desc from the same reply picks the toast for "none-bind", "un-match" or
                    // "no-user"; any other value falls back to error4, the same text code 1007
                    // shows.
                    if (desc.equals("none-bind"))
                        CommonUtils.showToast(GetBackPswWithEmailActivity.this, getResources().getString(R.string.error1));
                    else if (desc.equals("un-match"))
                        CommonUtils.showToast(GetBackPswWithEmailActivity.this, getResources().getString(R.string.error2));
                    else if (desc.equals("no-user"))
                        CommonUtils.showToast(GetBackPswWithEmailActivity.this, getResources().getString(R.string.error3));
                    else
                        CommonUtils.showToast(GetBackPswWithEmailActivity.this, getResources().getString(R.string.error4));
                    break;
                case 1007:
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(GetBackPswWithEmailActivity.this, getResources().getString(R.string.error4));
                    break;
                // Phone path: the trimmed input goes to the phone screen as "phone", and this
                // screen stays open beneath it.
                case 1010:
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(GetBackPswWithEmailActivity.this, getString(R.string.identify_has_send));
                    Intent phone = new Intent(GetBackPswWithEmailActivity.this, GetBackPswWithPhoneActivity.class);
                    phone.putExtra("phone", phoneEmailInput.getText().toString().trim());
                    startActivity(phone);
                    break;
                // Empty-reply case from sendResetRequest.
                case 2:
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(GetBackPswWithEmailActivity.this, getResources().getString(R.string.connectServerFailed));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getback_psw_email);
        currentActivity = this;
        initViews();
        applyTheme(rootLayout);
        // Reads the extra under the exact key "uesrName". The field is pre-filled only for a phone
        // number or an address that passes isValidEmail, with the cursor placed at the end.
        String username = getIntent().getStringExtra("uesrName");
        if (!TextUtils.isEmpty(username)) {
            if (CommonUtils.isPhoneNumber(username) || isValidEmail(username)) {
                phoneEmailInput.setText(username);
                phoneEmailInput.setSelection(username.length());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The check keeps the reference of a newer instance that registered before this one was
        // destroyed.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }
}
