package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.weather.cool.R;

/**
 * Segmented-tab indicator drawn behind a row of tab labels: a rounded outline in the current
 * colour split into selectCount equal segments, with the selected segment filled. The labels on
 * top are coloured by their screen (white on the filled segment).
 */
public class CalculateSelectView extends View {

	private int count = 2;
	private int position = 0;
	private int color = 0xff3eb39e;
	private Paint strokePaint;
	private Paint fillPaint;
	private RectF rect = new RectF();

	public CalculateSelectView(Context context) {
		super(context);
		init(context, null);
	}

	public CalculateSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CalculateSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalculateSelectView);
			count = Math.max(1, a.getInt(R.styleable.CalculateSelectView_selectCount, 2));
			a.recycle();
		}
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Colour of the outline and of the selected segment.
	 */
	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	/**
	 * Selects segment position (0-based); values outside 0..selectCount-1 are clamped.
	 */
	public void setSelectPosition(int position) {
		this.position = Math.max(0, Math.min(count - 1, position));
		invalidate();
	}

	public int getSelectPosition() {
		return position;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = strokePaint.getStrokeWidth() / 2;
		float w = getWidth() - 2 * half;
		float h = getHeight() - 2 * half;
		if (w <= 0 || h <= 0)
			return;
		float radius = h / 2;
		strokePaint.setColor(color);
		fillPaint.setColor(color);
		rect.set(half, half, half + w, half + h);
		canvas.drawRoundRect(rect, radius, radius, strokePaint);
		float segment = w / count;
		rect.set(half + segment * position, half, half + segment * (position + 1), half + h);
		canvas.drawRoundRect(rect, radius, radius, fillPaint);
		for (int i = 1; i < count; i++) {
			canvas.drawLine(half + segment * i, half, half + segment * i, half + h, strokePaint);
		}
	}
}
