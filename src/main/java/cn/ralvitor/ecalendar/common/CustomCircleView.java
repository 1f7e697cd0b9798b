/*
 * Custom view that fills a circle as wide as the view with a configurable color and, when checked,
 * draws a check-mark bitmap inside it. The color and checked flag come from the CustomCircleView
 * styleable attributes at construction (index 0 and 1, defaulting to red and false). Setters can
 * change them later and request a redraw.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.weather.cool.R;

public class CustomCircleView extends View {
	private Paint paint = new Paint();

	// 圆形颜色
	private int roundColor;
	/**
	 * 是否显示选中图标
	 */
	private boolean checked = false;
	private Context context;
	

	public CustomCircleView(Context context) {
		this(context, null);
		this.context = context;
	}

	public CustomCircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public CustomCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.CustomCircleView);

		// 获取自定义属性和默认值
		roundColor = mTypedArray.getColor(0, Color.RED);
		checked = mTypedArray.getBoolean(1, false);
		mTypedArray.recycle();
	}

	private void drawCheckMark(Canvas canvas, float left, float top) {
		// The bitmap is decoded anew on every draw while checked and recycled right after drawing,
		// so no bitmap is held between frames.
		Bitmap bitmap = null;
		if (checked) {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_ic_ok_w);
		}
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, left, top, paint);
			bitmap.recycle();
		}
	}

	private boolean getIsChecked() {
		return checked;
	}

	public int getRoundColor() {
		return roundColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Both the center coordinates and the radius come from the width alone, so the circle
		// fills a width-sized square at the top-left and the height is never consulted.
		int center = getWidth() / 2;

		/**
		 * 画圆
		 */
		int radius = getWidth() / 2; // 圆的半径
		paint.setColor(roundColor); // 设置圆的颜色
		paint.setStyle(Paint.Style.FILL); // 设置实心
		paint.setStrokeWidth(radius); // 设置线宽
		paint.setAntiAlias(true); // 消除锯齿

		canvas.drawCircle(center, center, radius, paint); // 画出圆

		// center - center/√2 puts the bitmap's top-left corner on the circle at 45 degrees: for a
		// 100-pixel width, center 50 gives about 14.6 for both coordinates.
		drawCheckMark(canvas, (float)(center - center / Math.sqrt(2)), (float)(center - center / Math.sqrt(2)));
	}

	public void setIsChecked(boolean checked) {
		this.checked = checked;
		postInvalidate();
	}

	public void setRoundColor(int roundColor) {
		this.roundColor = roundColor;
		postInvalidate();
	}
}
