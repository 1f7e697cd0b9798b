/*
 * Shows a row of page dots. setCount rebuilds count equal-sized radio buttons and checks the
 * first, and setIndex checks one dot, which the group's single-selection behaviour makes the only
 * checked dot. Touches are intercepted, so the dots change only through setIndex.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class IndicatorView extends RadioGroup {

    /**
     * 圆点控件的尺寸
     */
    private int dotSize;

    private Context context;

    public IndicatorView(Context context,AttributeSet attrs){
        super(context,attrs);
        this.context = context;
        // Each dot is an 8 dp square, converted to pixels once here.
        dotSize = CommonUtils.dipToPx(context, 8.0F);
        //居中显示
        setGravity(Gravity.CENTER);
        //水平排列
        setOrientation(LinearLayout.HORIZONTAL);
    }


    /**
     * 拦截触屏事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true keeps every touch from reaching the dots.
        return true;
    }

    /**
     * 填充圆点
     * @param count         圆点数量
     */
    public void setCount(int count){
        //移除已有的圆点
        removeAllViews();

        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(dotSize,dotSize);

        //生成圆点
        for(int i = 0;i < count;i++){
            RadioButton radioButton = new RadioButton(context);
            //去掉默认的单选按钮图标
            radioButton.setButtonDrawable(R.drawable.blank);
            //设置背景样式
            radioButton.setBackgroundResource(R.drawable.s_indicator_point);
            //设置点间距
            radioButton.setPadding(3, 0, 3, 0);

            addView(radioButton,lp);
        }
        setIndex(0);
    }


    /**
     * 设置当前显示页的索引
     * @param index 页索引，越界时取0
     */
    public void setIndex(int index){
        int count = getChildCount();
        // An out-of-range index falls back to the first dot; with no dots getChildAt returns null
        // and nothing is checked.
        if(index < 0 || index >= count){
            index = 0;
        }
        RadioButton button = (RadioButton) getChildAt(index);
        if(button != null){
            button.setChecked(true);
        }
    }
}
