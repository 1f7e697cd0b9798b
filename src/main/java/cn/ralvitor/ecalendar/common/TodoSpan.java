package cn.ralvitor.ecalendar.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.bean.NoteBookTodoBean;

import java.util.ArrayList;

public class TodoSpan extends DynamicDrawableSpan {

    /**
     * 创建一次，防止重复创建
     */
    private static final int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    private Resources resources;
    private LinearLayout layout;
    /**
     * Handed back as is by getTodos; the span itself never reads it.
     */
    private ArrayList<NoteBookTodoBean> todos;

    public TodoSpan(Resources resources, LinearLayout layout, ArrayList<NoteBookTodoBean> todos) {
        this.resources = resources;
        this.layout = layout;
        this.todos = todos;
        // getDrawable draws the layout from its drawing cache, which is only built when enabled.
        layout.setDrawingCacheEnabled(true);
    }

    public ArrayList<NoteBookTodoBean> getTodos() {
        return todos;
    }

    @Override
    public Drawable getDrawable() {

        // UNSPECIFIED in both directions lets the layout take its own wanted width and height,
        // with no limit from a parent.
        layout.measure(measureSpec, measureSpec);
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        Bitmap bitmap = layout.getDrawingCache();
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        // Bounds match the bitmap's intrinsic size, which sets how much room the span takes in its
        // line.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
