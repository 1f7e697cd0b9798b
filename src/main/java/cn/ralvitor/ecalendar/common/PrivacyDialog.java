/*
 * Shows the user agreement and privacy policy notice as a non-cancelable dialog whose description
 * holds two linked titles, with an OK button and an exit button. OK stores the is_show_permission
 * preference as true and then calls the listener from setOnOkListener, while exit closes the host
 * activity without calling it. Views are found and filled in onActivityCreated, and the window is
 * sized to 80% by 60% of the screen. dismiss is skipped when the host is gone or finishing.
 */
package cn.ralvitor.ecalendar.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.settings.UserProtocolActivity;
import cn.weather.cool.R;

/**
 * 用户协议与隐私权政策提示对话框
 */
public class PrivacyDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Called only after OK and after the preference is written; while null, OK just saves and
     * dismisses.
     */
    private View.OnClickListener listener = null;
    private TextView okButton;
    public void setOnOkListener(View.OnClickListener listener){
        this.listener = listener;
    }
    @Override
    public void dismiss() {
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
            // E.g. a 1080 by 1920 screen gives an 864 by 1152 px window; unlike
            // PermissionTipDialog the height is fixed rather than wrapping the content.
            window.setLayout((int) (AppConstants.screenWidth * 0.8F), (int) (AppConstants.screenHeight * 0.6F));
        }

        okButton = rootView.findViewById(R.id.tv_ok);
        okButton.setOnClickListener(this);
        TextView descTV = rootView.findViewById(R.id.tv_tips1);
        TextView exitTv = rootView.findViewById(R.id.tv_exit);
        // Both buttons route to onClick, which tells them apart by view id.
        exitTv.setOnClickListener(this);

        // The text joins plain segments in the 333333 colour with two clickable titles: the first
        // opens UserProtocolActivity, the second opens the privacy URL from CommonUtils in
        // WebViewActivity.
        descTV.setText(new SpannableStringUtils.Builder()
                .append("亲爱的用户，我们深知个人信息对您的重要性，并会尽全力保护您的个人信息安全。请您使用前充分阅读我们的")
                .setForegroundColor(getActivity().getResources().getColor(R.color.color_333333))
                .append("《用户协议》")
                .setClickSpan(new ClickableSpan(){
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Link text is drawn in the 2abddd colour with the underline turned off.
                        ds.setColor(getActivity().getResources().getColor(R.color.color_2abddd));
                        ds.setUnderlineText(false);
                    }
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(getActivity(), UserProtocolActivity.class);
                        getActivity().startActivity(intent);
                    }
                })
                .append("和")
                .setForegroundColor(getActivity().getResources().getColor(R.color.color_333333))
                .append("《隐私权政策》")
                .setClickSpan(new ClickableSpan(){
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(getActivity().getResources().getColor(R.color.color_2abddd));
                        ds.setUnderlineText(false);
                    }
                    @Override
                    public void onClick(View widget) {
                        WebViewActivity.start(getActivity(), CommonUtils.getPrivacyUrl(getActivity()));
                    }
                })
                .append("，在您使用APP时，部分功能需要您自行开启以下权限：")
                .setForegroundColor(getActivity().getResources().getColor(R.color.color_333333))
                .create()
        );
        // Without LinkMovementMethod the TextView does not pass touches on to the ClickableSpans,
        // so neither title would open anything.
        descTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // setCancelable(false) in onCreate normally keeps this from running; if it does run, it
        // counts as a press on OK, storing the preference and notifying the listener.
        onClick(okButton);

    }



    @Override
    public void onClick(View view) {
        // Dismiss first, then act; a null view or an id matching neither button only dismisses.
        dismiss();
        if (view != null && view.getId() == R.id.tv_exit) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Exit finishes the host activity without saving the preference or calling the
            // listener.
            getActivity().finish();
        } else if (view != null && view.getId() == R.id.tv_ok) {
            //点击确定
            CalendarPreferences.getInstance(getActivity()).setBooleanPreference("is_show_permission",true);
            // The preference is written before the listener runs, so the listener can already read
            // it as true.
            if(listener!=null)listener.onClick(view);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.no_background_dialog);
        // Back-press and outside touches cannot close the dialog; only the two buttons can.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_user_permission, null);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            // 状态已保存时无法显示，忽略
        }
    }
}
