/*
 * Span that draws an arbitrary View as an inline image inside text. The view is wrapped in a
 * LinearLayout with the drawing cache enabled. Each getDrawable call measures the wrapper with no
 * size limits, lays it out at its measured size and wraps the cache bitmap in a BitmapDrawable.
 * The text given to the constructor is only stored and returned by getPath.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.LinearLayout;

public class ViewDrawableSpan extends DynamicDrawableSpan {
    /**
     * Zero size with UNSPECIFIED mode lets the wrapper report whatever size its content wants.
     */
    private static final int MEASURE_UNSPECIFIED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    private final Resources resources;
    private final LinearLayout.LayoutParams containerParams;
    private final LinearLayout container;
    private String text;

    public ViewDrawableSpan(Context context, View view, String text) {
        resources = context.getResources();
        this.text = text;
        containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container = new LinearLayout(context);
        container.addView(view, containerParams);
        container.setDrawingCacheEnabled(true);
    }

    public String getPath() {
        return text;
    }

    @Override
    public Drawable getDrawable() {
        // Measurement and layout are redone on every call, so the snapshot reflects the view's
        // current content size.
        container.measure(MEASURE_UNSPECIFIED, MEASURE_UNSPECIFIED);
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
        Bitmap bitmap = container.getDrawingCache();
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        // DynamicDrawableSpan sizes the span from these bounds, so the span's width equals the
        // bitmap's intrinsic width.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
