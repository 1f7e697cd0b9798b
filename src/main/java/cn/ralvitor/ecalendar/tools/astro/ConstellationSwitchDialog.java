/*
 * Shows the constellation grid in a dialog as wide as the screen. Tapping a cell reports its
 * position to the listener, with the first argument fixed at 1, then closes the dialog. A touch
 * that reaches the dialog itself also dismisses it.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import cn.weather.cool.R;

public  class ConstellationSwitchDialog  extends Dialog {
    
    private OnPeriodSelectListener listener;
    private boolean dismissOnTouch = true;// 是否在触控时退出对话框
    private Activity activity;

    public ConstellationSwitchDialog(Activity activity,OnPeriodSelectListener listener) {  // 构造函数
        super(activity,R.style.no_background_dialog);  // 使用指定样式
        this.activity = activity;
        this.listener = listener;
        LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.switch_dialog, null);
        GridView gridview = (GridView) layout.findViewById(R.id.gridview);
        gridview.setAdapter(new ConstellationAdapter(this.activity));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // The listener gets 1 as pos and the tapped grid position as value; dismissal
                   // comes after the callback returns.
                   ConstellationSwitchDialog.this.listener.onPeriodSelected(1, position);
                   ConstellationSwitchDialog.this.dismiss();
            }
        });
        DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        this.setContentView(layout);
    }
    
    
    // 在界面被触摸时，判断是否需要退出对话框
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // dismissOnTouch is never changed here, so every touch the dialog's views do not consume
        // closes it; the event still goes to the base class.
        if (dismissOnTouch)
            dismiss();
        return super.onTouchEvent(event);
    }
    
    // 回调函数
    public interface OnPeriodSelectListener {  
        public  void onPeriodSelected(int pos, int value);
    }
}
