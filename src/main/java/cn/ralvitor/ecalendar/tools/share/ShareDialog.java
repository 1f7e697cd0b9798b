/*
 * A bottom-sheet dialog that lets the user pick a share channel and hands the work to the
 * ShareHelper singleton held in the static shareManager. The constructor clears the helper's tasks
 * and points its handler at messageHandler. show() then registers on EventBus, may start a sync,
 * registers one task per channel and updates the status line. A click on a channel calls
 * shareManager.shareTo with that channel's key and dismisses. Task callbacks and the helper post
 * numbered messages to messageHandler, which turns them into toasts, listener calls and a loading
 * dialog.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;
import cn.ralvitor.ecalendar.tools.share.processor.ClipboardShare;
import cn.ralvitor.ecalendar.tools.share.processor.OtherAppShare;
import cn.ralvitor.ecalendar.tools.share.processor.QQShare;
import cn.ralvitor.ecalendar.tools.share.processor.QzoneShare;
import cn.ralvitor.ecalendar.tools.share.processor.ShareCallback;
import cn.ralvitor.ecalendar.tools.share.processor.SinaShare;
import cn.ralvitor.ecalendar.tools.share.processor.WeChatShare;
import cn.weather.cool.R;

import de.greenrobot.event.EventBus;

import java.io.File;

public class ShareDialog extends Dialog implements View.OnClickListener {
    /** 分享管理类。 */
    public static ShareHelper shareManager;
    private Activity activity;
    private ShareListener shareListener = null;
    private LinearLayout mainLayout;
    public LinearLayout copyLayout;
    public LinearLayout wechatLayout;
    public LinearLayout wechatMomentsLayout;
    public LinearLayout cancelLayout;
    public LinearLayout sinaLayout;
    public LinearLayout qqLayout;
    public LinearLayout qzoneLayout;
    public LinearLayout otherLayout;
    private LinearLayout rootLayout;
    public Button loginButton;
    private Context appContext;
    public static String pendingText;
    /**
     * -1 means no event is set; while it is -1, prepareShow starts no sync and refreshShareStatus
     * never shows the login prompt.
     */
    private int eventId = -1;
    /**
     * Guards EventBus registration so that register and unregister each run once per
     * prepareShow/dismiss pair.
     */
    private boolean registered = false;
    public TextView shareStatusText;
    private Dialog progressDialog = null;

    /** 处理分享结果消息 */
    Handler messageHandler = new Handler() {

        // Codes: 1 calls the listener and shows a success toast, 2 a failure toast, 3 opens the
        // loading dialog, 4 closes it, 6 and 8 show fixed toasts, 10 a toast with text from the
        // bundle, 0 nothing. The constructor also gives this handler to shareManager, so messages
        // can come from it as well as from the callbacks in setupShareChannels.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    if (shareListener != null) {
                        shareListener.onSuccess();
                    }
                    CommonUtils.showToast(activity, appContext.getResources().getString(R.string.share_success));
                    break;
                case 2:
                    CommonUtils.showToast(activity, appContext.getResources().getString(R.string.share_fail));
                    break;
                case 3:
                    // Code 3 builds a new loading dialog each time; cancelling it by back or by an
                    // outside touch cancels every helper task and drops the helper's activity
                    // reference.
                    progressDialog = CommonUtils.createLoadingDialog(activity, appContext.getResources().getString(R.string.share_now), true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (shareManager != null) {
                                CommonUtils.log("share progress cancel");
                                shareManager.cancelAll();
                                shareManager.activity = null;
                            }
                        }
                    });
                    // The dialog is stored even when the activity is finishing and not shown, so a
                    // later code 4 still finds it and checks isShowing.
                    if (!activity.isFinishing()) {
                        progressDialog.show();
                    }
                    break;
                case 4:
                    // The null and showing checks let code 4 arrive before any code 3, or more
                    // than once, as onResult and onFinish both send it.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 6:
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.more_share_23), Toast.LENGTH_SHORT).show();
                    break;
                case 8: {
                    CommonUtils.showToast(appContext, R.string.no_app_can_use);
                }

                case 10: {
                    // The text travels in the message bundle under "msg", as tipsCallback puts it;
                    // empty or missing text shows nothing.
                    String message = msg.getData().getString("msg");
                    if (!TextUtils.isEmpty(message)) {
                        CommonUtils.showToast(activity, message);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Must run before the setters, because they write into the shareManager this assigns; it also
     * creates the temp directory when it is missing.
     */
    public ShareDialog(Activity context) {
        super(context, R.style.no_background_bottom_in_dialog);
        appContext = context.getApplicationContext();
        activity = context;
        setContentView(R.layout.share_popwindow);
        String dir = AppConstants.tempDir;
        File tempDir = new File(dir);
        if (!tempDir.exists())
            tempDir.mkdirs();
        shareManager = ShareHelper.getInstance(context);

        // 清除所有分享任务
        shareManager.tasks.clear();
        // Each new dialog takes over the singleton's handler, so results go to the most recently
        // constructed dialog.
        shareManager.handler = messageHandler;
        eventId = -1;
        initViews();

    }

    /**
     * Clicks on each channel row, the cancel row and both outer layouts all go to onClick.
     */
    private void initViews() {
        mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        copyLayout = (LinearLayout) findViewById(R.id.ll_copy2clip);
        wechatLayout = (LinearLayout) findViewById(R.id.ll_wxpy);
        wechatMomentsLayout = (LinearLayout) findViewById(R.id.ll_wx_pyq);
        cancelLayout = (LinearLayout) findViewById(R.id.ll_cancel);
        sinaLayout = (LinearLayout) findViewById(R.id.ll_sina);
        qqLayout = (LinearLayout) findViewById(R.id.ll_qq);
        qzoneLayout = (LinearLayout) findViewById(R.id.ll_qzone);
        otherLayout = (LinearLayout) findViewById(R.id.ll_other);

        copyLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        wechatMomentsLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
        sinaLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        mainLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        otherLayout.setOnClickListener(this);

        rootLayout = (LinearLayout) findViewById(R.id.linearLayout_root);
        rootLayout.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.btn_login);
        shareStatusText = (TextView) findViewById(R.id.tv_fetch_share_share);
    }

    /**
     * Status line logic. When there is no share URL and no content id, and an event id is set,
     * a logged-out user sees a login button. A logged-in user sees a "fetching" message. In every
     * other case the fetch is reported as done.
     */
    private void refreshShareStatus() {
        // 无分享链接且已选择渠道时，提示获取链接的状态
        if (TextUtils.isEmpty(shareManager.shareUrl) && TextUtils.isEmpty(shareManager.contentId) && (eventId != -1)) {
            String uid = UserInfoPrefs.getInstance(appContext).getUid();
            if (TextUtils.isEmpty(uid)) {
                shareStatusText.setText(R.string.can_not_get_shareurl);
                loginButton.setVisibility(View.VISIBLE);
                loginButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening login also closes this dialog, which unregisters it from
                        // EventBus.
                        activity.startActivity(new Intent(activity, RegistAndLoginActivity.class));
                        dismiss();
                    }
                });
                return;
            } else {
                shareStatusText.setText(R.string.fetch_url_ing);
            }
        } else {
            shareStatusText.setText(R.string.fetch_url_success);
        }
        // Reached in both the fetching and the done cases, hiding a button shown on an earlier
        // call.
        loginButton.setVisibility(View.GONE);
    }

    /** 数据分享的结果的处理类 */
    public static interface ShareListener {
        public void onSuccess();
    }

    /**
     * Sets the helper's sharing flag; WeiboShareDialog calls this after a successful post.
     */
    public void markSuccess() {
        shareManager.sharing = true;
    }

    public void setEventId(int id) {
        eventId = id;
    }

    public void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    public void setContent(String id) {
        shareManager.setContentId(id);
    }

    public void setShareInfo(String title, String content, String picUrl, String shareUrl) {
        shareManager.reset();
        shareManager.setShareData(title, content, picUrl, shareUrl);
    }

    /**
     * Sets the helper's pending flag; WeiboShareDialog calls this after a failed post.
     */
    public void markContentLoaded() {
        shareManager.pending = true;
    }

    @Deprecated
    public void setShareUrl(String url) {
        shareManager.shareUrl = url;
    }

    public void markPicReady() {
        shareManager.finished = true;
    }

    /**
     * Called from onCreate: full width, anchored to the bottom, no dimming behind, closable by
     * back or by an outside touch.
     */
    public void setupWindow() {
        Window dialogWindow = this.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setDimAmount(0f);
        }
        this.setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Unregisters even when not showing, so a dialog closed before it appears still leaves
     * EventBus; super.dismiss runs only while showing.
     */
    public void dismiss() {
        unregisterEvents();
        if (this.isShowing()) {
            super.dismiss();
        }
    }

    /**
     * Runs from show() before the window appears; setting shareManager.activity and rebuilding the
     * tasks happen only while the activity is not finishing.
     */
    public void prepareShow() {
        if (!registered) {
            EventBus.getDefault().register(this);
            registered = true;
        }
        
        // Same condition as refreshShareStatus. A sync is started only when nothing exists to
        // share yet and an event id is set.
        if (TextUtils.isEmpty(shareManager.shareUrl) && TextUtils.isEmpty(shareManager.contentId) && (eventId != -1)) {
            SynService.startSyncService(appContext);
        }

        if (!activity.isFinishing()) {
            shareManager.activity = activity;
            setupShareChannels();
            refreshShareStatus();
        }
    }

    public void unregisterEvents() {
        if (registered) {
            EventBus.getDefault().unregister(this);
            registered = false;

        }
    }

    /**
     * Registers seven tasks under keys 1 to 7, matching onClick. The two WeChat tasks use
     * tipsCallback, which only forwards each result text as a code-10 toast; Sina, QQ and Qzone
     * use loadingCallback; clipboard and other-app get no callback.
     */
    public void setupShareChannels() {
        ShareCallback loadingCallback = new ShareCallback() {
            @Override
            public void onStart() {
                messageHandler.sendEmptyMessage(3);
            }

            @Override
            public void onResult(int code, String msg) {
                // Every result first closes the loading dialog; a code of 0 then sends message 0,
                // which the handler ignores, and any other code sends the failure toast.
                messageHandler.sendEmptyMessage(4);
                if (code == 0) {
                    messageHandler.sendEmptyMessage(0);
                } else {
                    messageHandler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onFinish() {
                messageHandler.sendEmptyMessage(4);
                // Finish always closes the loading dialog, then reports success through message 1,
                // which also calls the listener.
                messageHandler.sendEmptyMessage(1);
            }
        };

        ShareCallback tipsCallback = new ShareCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(int code, String msg) {
              // getData creates the message's bundle if it has none, so putString can write into
              // it directly.
              Message message= messageHandler.obtainMessage(10);
              message.getData().putString("msg", msg);
              messageHandler.sendMessage(message);
        
            }

            @Override
            public void onFinish() {

            }
        };

        shareManager.addTask(1, new WeChatShare(0, shareManager).setCallback(tipsCallback));
        shareManager.addTask(2, new WeChatShare(1, shareManager).setCallback(tipsCallback));
        shareManager.addTask(3, new SinaShare(0, shareManager).setCallback(loadingCallback));
        shareManager.addTask(4, new QQShare(shareManager).setCallback(loadingCallback));
        shareManager.addTask(5, new QzoneShare(shareManager).setCallback(loadingCallback));
        shareManager.addTask(6, new ClipboardShare(shareManager));
        shareManager.addTask(7, new OtherAppShare(shareManager));
    }

    /**
     * Has no effect when no loading dialog is showing.
     */
    public void dismissProgress() {
        messageHandler.sendEmptyMessage(4);
    }

    /**
     * Only the seven channel rows start a share; every click, including the cancel row and the
     * outer layouts, ends in dismiss.
     */
    public void onClick(View v) {
        if (v == wechatLayout) {
            shareManager.shareTo(1);
        } else if (v == wechatMomentsLayout) {
            shareManager.shareTo(2);
        } else if (v == sinaLayout) {
            shareManager.shareTo(3);
        } else if (v == qqLayout) {
            shareManager.shareTo(4);
        } else if (v == qzoneLayout) {
            shareManager.shareTo(5);
        } else if (v == copyLayout) {
            shareManager.shareTo(6);
        } else if (v == otherLayout) {
            shareManager.shareTo(7);
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
    }

    /**
     * EventBus calls this for posted ItemData while registered, between prepareShow and dismiss;
     * types other than 1 are ignored.
     */
    public void onEvent(ItemData data) {
        if (data.type == 1) {
            // The lookup only happens while neither a content id nor a URL is set. A type-1 event
            // always resets eventId to -1 afterwards.
            if (TextUtils.isEmpty(shareManager.contentId) & TextUtils.isEmpty(shareManager.shareUrl)) {
                shareManager.contentId = CalendarDbManager.getInstance(activity).getSidById(eventId);
                refreshShareStatus();
            }
            eventId = -1;
        }
    }

    @Override
    @Deprecated
    public void setTitle(CharSequence title) {
        // Overrides Dialog.setTitle to store the text as the share title instead of the window
        // title; a null argument becomes the string "null".
        shareManager.title = "" + title;
    }

    @Override
    public void show() {
        // prepareShow runs first so the tasks and status line are set before the window appears;
        // the window is not shown on a finishing activity.
        prepareShow();
        if (!activity.isFinishing()) {
            super.show();
        }
    }
}
