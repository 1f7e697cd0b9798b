/*
 * A three-item popup menu, with share (index 0), delete (index 1) and report (index 2), shown just
 * below an anchor view. show records the row position, and a tap on any item dismisses the popup
 * and reports (position, index) to the listener. updateVisibility switches between delete and
 * report, each with its own separator line, while showDeleteOnly reduces the menu to delete alone.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class ShareMenuPopup {
    private Activity activity;
    private PopupWindow popupWindow;
    private TextView shareView;
    private TextView deleteView;
    private TextView reportView;
    private ImageView firstLineView;
    private ImageView secondLineView;

    private ItemSelectListener callback;
    private int menuWidth, menuHeight;
    private int position = 0;

    public ShareMenuPopup(Activity activity, ItemSelectListener callback) {
        this.activity = activity;
        this.callback = callback;

        LayoutInflater mInflater = activity.getLayoutInflater();
        View contentView = mInflater.inflate(R.layout.life_item_popup_menu2, null);

        shareView = contentView.findViewById(R.id.tv_fenxiang);
        shareView.setOnClickListener(itemClickListener);
        deleteView = contentView.findViewById(R.id.tv_delete);
        deleteView.setOnClickListener(itemClickListener);
        reportView = contentView.findViewById(R.id.tv_report);
        reportView.setOnClickListener(itemClickListener);

        firstLineView = contentView.findViewById(R.id.imageView_line1);
        secondLineView = contentView.findViewById(R.id.imageView_line2);


        // Fixed at 122 by 130 dp; hiding items does not shrink the window.
        menuWidth = CommonUtils.dipToPx(activity.getApplicationContext(), 122.0f);
        menuHeight = CommonUtils.dipToPx(activity.getApplicationContext(), 130.0f);

        popupWindow = new PopupWindow(contentView, menuWidth, menuHeight);
        // A background drawable together with focusable and outside-touchable lets a touch outside
        // the window dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void show(View parent, int position) {
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        // The y offset of anchor top plus anchor height places the popup's top-left at the
        // anchor's bottom-left corner.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY,
                location[0],
                location[1] + parent.getHeight());
        // The stored position is passed back in onItemSelected, so the latest show call decides
        // which row a tap refers to.
        this.position = position;
    }

    /**
     * true shows delete with the first line and hides report with the second line; false does the
     * reverse. Share's visibility is never changed here.
     */
    public void updateVisibility(boolean myTopic) {
        if (myTopic) {
            firstLineView.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.VISIBLE);

            secondLineView.setVisibility(View.GONE);
            reportView.setVisibility(View.GONE);
        } else {
            firstLineView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);

            secondLineView.setVisibility(View.VISIBLE);
            reportView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides share, report and both lines so that delete stands alone; passing false changes
     * nothing and restores nothing.
     */
    public void showDeleteOnly(boolean show) {
        if (show) {
            deleteView.setVisibility(View.VISIBLE);

            firstLineView.setVisibility(View.GONE);
            secondLineView.setVisibility(View.GONE);

            reportView.setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each branch dismisses before the null check, so a tap closes the menu even when no
            // listener is set; the indices 2, 1 and 0 are what the listener receives.
            if (v == reportView) {
                dismiss();
                if (callback == null) {
                    return;
                }
                callback.onItemSelected(position, 2);
            } else if (v == deleteView) {
                dismiss();
                if (callback == null) {
                    return;
                }
                callback.onItemSelected(position, 1);
            } else if (v == shareView) {
                dismiss();
                if (callback == null) {
                    return;
                }
                callback.onItemSelected(position, 0);

            }
        }
    };

    public interface ItemSelectListener {
        void onItemSelected(int entryPosition, int itemIndex);
    }

}
