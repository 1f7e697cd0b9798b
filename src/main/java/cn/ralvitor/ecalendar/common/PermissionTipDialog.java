/*
 * Shows a one-button dialog explaining why one of four permissions is needed, with an image, title
 * and description chosen by a permission type. Callers set the type and an optional confirm
 * listener, then call show; the views are looked up and filled only in onActivityCreated, so the
 * type must be set before the dialog is created. Clicking the root view or cancelling the dialog
 * both dismiss it and then call the confirm listener. show logs and drops an
 * IllegalStateException, and dismiss does nothing when the host is gone or finishing.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.logger.Logger;
import cn.weather.cool.R;

/**
 * 权限提醒对话框（单一结构）
 */
public class PermissionTipDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Values accepted by setPermissionType; any other value matches no case in
     * setPermissionContent, so the image and text from the layout stay as inflated.
     */
    public static final int CAMERA = 0; //拍照
    public static final int AUDIO = 1;  //录音
    public static final int LOCATE = 2; //定位
    public static final int CALENDAR = 3; //日历

    private int permissionType;
    private RelativeLayout rootView;
    private TextView okView;
    private ImageView permissionImage;
    private TextView titleView;
    private TextView descView;
    /**
     * Optional; while null, clicks and cancels only dismiss the dialog.
     */
    private View.OnClickListener confirmListener = null;

    /**
     * 设置权限相关文字描述和图片
     *
     * @param context
     */
    private void setPermissionContent(Context context, int permissionType) {
        // Called with getActivity(), which is null once the fragment is detached; then nothing is
        // set.
        if (context == null)
            return;

        switch (permissionType) {
            case CAMERA:
                permissionImage.setBackgroundResource(R.drawable.dialog_img_pic);
                titleView.setText(context.getString(R.string.user_open_permission_camera));
                descView.setText(context.getString(R.string.user_permission_camera));
                break;
            case AUDIO:
                permissionImage.setBackgroundResource(R.drawable.dialog_img_luyin);
                titleView.setText(context.getString(R.string.user_open_permission_audio));
                descView.setText(context.getString(R.string.user_permission_audio));
                break;
            case LOCATE:
                permissionImage.setBackgroundResource(R.drawable.dialog_img_dingwei);
                titleView.setText(context.getString(R.string.user_open_permission_location));
                descView.setText(context.getString(R.string.user_permission_location));
                break;
            case CALENDAR:
                permissionImage.setBackgroundResource(R.drawable.dialog_img_rili);
                titleView.setText(context.getString(R.string.user_open_permission_calendar));
                descView.setText(context.getString(R.string.user_permission_calendar));
                break;

        }
        // Applied for every type, unknown ones included: the OK view gets rounded corners of 40dp
        // converted to pixels and the title the shared cyan colour.
        CommonUtils.setCornerRadius(okView, CommonUtils.dipToPx(context, 40.0F));
        titleView.setTextColor(AppConstants.colorCyan);
    }

    /**
     * 设置权限类型
     *
     * @param permissionType
     */
    public void setPermissionType(int permissionType) {
        // Read only in onActivityCreated, so a change after the views exist shows nothing until
        // they are created again.
        this.permissionType = permissionType;
    }

    /**
     * 设置对话框确定点击回调
     *
     * @param listener
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void dismiss() {
        // With no activity, a detached fragment or a finishing host the call is ignored; otherwise
        // dismissing with state loss avoids the exception a plain dismiss throws after the host
        // has saved its state.
        if (getActivity() == null || !isAdded() || getActivity().isFinishing()) return;
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();
        if (rootView == null)
            return;

        Window window = getDialog().getWindow();
        if (window != null) {
            // Width is 80% of AppConstants.screenWidth, e.g. 1080 px gives (int) 864.0 = 864 px;
            // height wraps the content.
            window.setLayout((int) (AppConstants.screenWidth * 0.8F), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        this.permissionImage = rootView.findViewById(R.id.permission_img);
        this.titleView = rootView.findViewById(R.id.tv_title);
        this.descView = rootView.findViewById(R.id.tv_desc);
        this.okView = rootView.findViewById(R.id.tv_ok);
        this.rootView = rootView.findViewById(R.id.root_view);
        // The whole root layout is the click target; the OK view gets no listener of its own here.
        this.rootView.setOnClickListener(this);
        setPermissionContent(getActivity(), permissionType);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back-press or outside cancel goes through onClick with the root view, so the confirm
        // listener fires on cancel as well.
        onClick(rootView);
    }


    @Override
    public void onClick(View view) {
        // Dismiss runs before the callback, so the listener is called with the dialog already
        // closing.
        dismiss();
        if (confirmListener != null) {
            confirmListener.onClick(view);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and the no_background_dialog theme; cancelable is left at its default, so
        // onCancel can run.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.no_background_dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the window size is set afterwards in onActivityCreated.
        return inflater.inflate(R.layout.dialog_user_permission_one, null);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // If the manager has already saved its state, the commit throws IllegalStateException; it
        // is logged and the dialog is simply not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            Logger.error(e.getMessage());
        }
    }
}
