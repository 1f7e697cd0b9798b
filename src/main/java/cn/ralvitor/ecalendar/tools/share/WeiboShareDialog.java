/*
 * A dialog for editing and posting a Weibo message with an optional image. setShareContent fills
 * the text box and image, and a TextWatcher keeps a remaining-characters line against a limit of
 * 140. The publish button hands the edited text to the ShareHelper2 singleton and closes the
 * dialog. Results come back through a callback that posts toasts to this dialog's handler and
 * notifies the linked ShareDialog and the PublishResultListener.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.Timer;
import java.util.TimerTask;

public class WeiboShareDialog extends Dialog implements View.OnClickListener {
    private Activity activity;
    private TextView cancelView;
    private TextView publishView;
    private TextView remainingView;
    private EditText contentEdit;
    private String shareText;
    private String imagePath;
    private String imageUrl;
    private Bitmap bitmap;
    private ETNetworkImageView imageView;
    private ShareDialog shareDialog;
    private PublishResultListener publishListener;

    public WeiboShareDialog(Activity context) {
        super(context, R.style.Theme_CustomDialog);
        initViews(context);
    }

    public static interface PublishResultListener {
        public void onSuccess();

        public void onFailure();
    }

    /**
     * Counts chars 1 to 126 as half a character and all others as one, then rounds. For "a中", 0.5
     * + 1 = 1.5 rounds to 2; for "ab中", 2.0 gives 2; empty text gives 0.
     */
    private long countWeiboChars(CharSequence content) {
        double count = 0.0;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c > 0 && c < 127) {
                count += 0.5;
            } else {
                count += 1;
            }
        }
        return Math.round(count);
    }

    private void initViews(Activity context) {
        activity = context;
        setContentView(R.layout.dialog_share_sns);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
        publishView = (TextView) findViewById(R.id.tv_publish);
        publishView.setOnClickListener(this);
        remainingView = (TextView) findViewById(R.id.tv_remaining);
        contentEdit = (EditText) findViewById(R.id.et_content);

        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // With 150 counted characters the else branch shows 10 to delete; at exactly 140
                // the first branch shows 0 remaining.
                final int LIMIT = 140;
                String remaining = null;
                long charCount = countWeiboChars(contentEdit.getText().toString());
                if (charCount <= LIMIT) {
                    remaining = String.format(activity.getResources().getString(R.string.wb_remaining_word), "" + (LIMIT - charCount));
                } else {
                    remaining = String.format(activity.getResources().getString(R.string.wb_delete_word), "" + (charCount - LIMIT));
                }
                remainingView.setText(remaining);
            }
        });

        imageView = (ETNetworkImageView) findViewById(R.id.image);
    }

    // 显示软键盘
    private void showKeyboard(final View view) {
        // Focus is requested first; the input method is asked to show 300 ms later on a Timer
        // thread, and the timer cancels itself after one run so its thread stops.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, 0);
                timer.cancel();
            }

        }, 300);
    }

    public void setShareDialog(ShareDialog shareDialog) {
        this.shareDialog = shareDialog;
    }

    /**
     * Told when the Weibo post went out or failed, after the toast.
     */
    public void setPublishResultListener(PublishResultListener listener) {
        this.publishListener = listener;
    }

    public void setShareContent(String shareText, String imageUrl, String imagePath) {
        this.shareText = shareText;
        this.imageUrl = imageUrl;
        this.imagePath = imagePath;
        contentEdit.setText(shareText);
        // A local path wins over a URL: the file is decoded by BitmapLoader with the screen width
        // and height passed in. Otherwise the URL is loaded into the network image view; with
        // neither, the image view is hidden.
        if (imagePath != null && !imagePath.equals("")) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            BitmapLoader loader = new BitmapLoader();
            bitmap = loader.loadBitmap(imagePath, dm.widthPixels, dm.heightPixels);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(imageUrl)){
            imageView.setVisibility(View.VISIBLE);
            imageView.loadImage(imageUrl, -1);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_publish:
                // The callback is set on the singleton before setShareParams, so the result of
                // this post reaches this dialog.
                ShareHelper2 weiboSender = ShareHelper2.getInstance(activity);
                weiboSender.setCallback(new ShareHelper2.ShareCallback() {

                    @Override
                    public void onSuccess() {
                        handler.sendEmptyMessage(1);
                        if (shareDialog != null) {
                            // Success sets the helper's sharing flag through markSuccess; failure
                            // below sets its pending flag through markContentLoaded.
                            shareDialog.markSuccess();
                        }
                        if (publishListener != null) {
                            publishListener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure() {
                        handler.sendEmptyMessage(2);

                        if (shareDialog != null) {
                            shareDialog.markContentLoaded();
                        }
                        if (publishListener != null) {
                            publishListener.onFailure();
                        }
                    }
                });

                // Sends the edited text, not the original shareText; the dialog closes at once and
                // a sending toast shows while the result is pending.
                weiboSender.setShareParams(contentEdit.getText().toString(), "SINA", imagePath, imageUrl, false, "");
                dismiss();
                CommonUtils.showToast(activity, R.string.sending_wb);
                break;
        }
    }

    @Override
    public void show() {
        // The keyboard is requested only when the dialog is actually shown.
        if (!activity.isFinishing()) {
            super.show();
            showKeyboard(contentEdit);
        }
    }

    /**
     * Callbacks post here instead of showing toasts directly, so the toasts run on the thread that
     * created the dialog; 1 is success, 2 is failure, and other codes are ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    CommonUtils.showToast(activity, R.string.send_wb_success);
                    break;
                case 2:
                    CommonUtils.showToast(activity, R.string.send_wb_failed);
                    break;
                default:
                    break;
            }
        };
    };
}
