/*
 * Password-lock settings panel that inflates its layout to fill itself and handles its own clicks.
 * The quit button clears the notebook password in CalendarSettings, notifies the ClearCallback and
 * shows a toast. The lock button checks the sync id: with none set it offers a login dialog that
 * opens RegistAndLoginActivity; otherwise it opens CreateGesturePasswordActivity. Both screens are
 * started for a result, so the outcome arrives in the host activity's onActivityResult.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.locked.CreateGesturePasswordActivity;
import cn.weather.cool.R;

public class PasswordLockView extends LinearLayout implements View.OnClickListener {
    private View contentView;
    private Button quitButton;
    private Activity activity;

    private CalendarSettings passwordManager;
    private Button lockButton;


    /**
     * Must be set through setPwdRightCallBack before the quit button is clicked, because onClick
     * calls it without a null check.
     */
    ClearCallback callback;


    public PasswordLockView(Activity activity, AttributeSet attrs) {
        super(activity, attrs);



        this.activity = activity;
        contentView = activity.getLayoutInflater().inflate(
                R.layout.passeord_view, null);
        quitButton = contentView.findViewById(R.id.button_set_quit);
        lockButton = contentView.findViewById(R.id.button_set_locked);
        passwordManager = CalendarSettings.getInstance(activity);
        lockButton.setOnClickListener(this);
        quitButton.setOnClickListener(this);
        // Gives the background a listener that matches neither button branch, so taps on it are
        // consumed and do nothing.
        contentView.setOnClickListener(this);
        addView(contentView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    @Override
    public void onClick(View v) {
        if (v == quitButton) {
            passwordManager.setNotebookPassword("");
            callback.onCleared();
            CommonUtils.showToast(activity, activity.getString(R.string.pwdHaveCleared));
        } else if (v == lockButton) {
            // An empty sync id means no account is linked, so the user is asked to log in before a
            // gesture lock can be created.
            String syncId = SyncSettings.getInstance(activity).getSyncId();
            if (TextUtils.isEmpty(syncId)) {
                ConfirmDialog dialog = new ConfirmDialog(activity);
                dialog.setTitle(R.string.notice2);
                dialog.setMessage(activity.getString(R.string.dialog_login_locked));
                dialog.setPositiveButton(activity.getString(R.string.dialog_login_now), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, RegistAndLoginActivity.class);
                        intent.putExtra("isFromPwdLogin",true);
                        // Request codes 10010 (login) and 10020 (gesture setup) let the host
                        // activity tell the two results apart.
                        activity.startActivityForResult(intent, 10010);
                    }
                });
                // The cancel handler is empty; nothing happens beyond what ConfirmDialog itself
                // does on a button press.
                dialog.setNegativeButton(activity.getString(R.string.dialog_login_cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                dialog.show();
            } else {
                Intent intent = new Intent(activity, CreateGesturePasswordActivity.class);
                activity.startActivityForResult(intent,
                        10020);
            }
        }
    }

    public void setPwdRightCallBack(ClearCallback callback) {
        this.callback = callback;
    }

    public interface ClearCallback {
        public void onCleared();
    }
}
