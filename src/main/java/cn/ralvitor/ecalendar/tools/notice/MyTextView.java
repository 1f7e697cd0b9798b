/*
 * Draws a row of five strings centred on primaryTexts[1]. The left side holds secondaryTexts[0]
 * and then primaryTexts[0]; the right side holds secondaryTexts[1] and then primaryTexts[2], with
 * gaps of specialTextPadding. Its size comes only from setSize and is forced in onMeasure. The
 * baselines are fixed in setTextSizes from the current height, so setSize must come first for a
 * new height to take effect. init applies the asset typeface to both paints and sets defaults:
 * white background, screen width by 100dp, sizes 32 and 60, black and red.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class MyTextView extends View {
	
	private boolean initializing = false;

	private Context context;
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * onDraw draws nothing unless there are exactly three primary and two secondary strings.
	 */
	private String primaryTexts[];
	private String secondaryTexts[];
	private int specialTextPadding;
	private int backgroundColor;
	private int height;
	private int width;
	private Paint primaryPaint;
	private Paint secondaryPaint;
	private float primaryBaseline;
	private float secondaryBaseline;
	
	private void init(Context context) {
		initializing = true;
		this.context = context;
		primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		Typeface font = Typeface.createFromAsset(this.context.getAssets(), "etouch_cg.ttf");
		primaryPaint.setTypeface(font);
		secondaryPaint.setTypeface(font);
		setBackground(Color.WHITE);
		// Must precede setTextSizes, because the baselines are computed from height.
		setSize(AppConstants.screenWidth, CommonUtils.dipToPx(this.context, 100f));
		setTextSizes(32, 60);
		setTextColors(Color.BLACK, Color.RED);
		initializing = false;
	}
	
	public void setTextSizes(int primarySize, int secondarySize) {
		primaryPaint.setTextSize(primarySize);
		secondaryPaint.setTextSize(secondarySize);
		Paint.FontMetrics fontMetrics = primaryPaint.getFontMetrics();
		// Centres each paint's text box vertically. For height 300, top -30 and bottom 8: (300 - 8
		// - 30) / 2 + 30 = 161.
		primaryBaseline = (int) ((height - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);
		fontMetrics = secondaryPaint.getFontMetrics();
		secondaryBaseline = (int) ((height - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);
	}
	
	public void setTextColors(int primaryColor, int secondaryColor) {
		primaryPaint.setColor(primaryColor);
		secondaryPaint.setColor(secondaryColor);
	}
	
	/**
	 * Neither recomputes the baselines nor requests a new layout.
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(primaryTexts == null || secondaryTexts == null || primaryTexts.length != 3 || secondaryTexts.length != 2) {
			return;
		}
		
		canvas.clipRect(0, 0, width, height);
		canvas.drawColor(backgroundColor);
		
		// With width 720, width1 100, width2 40, width3 80, width4 40 and padding 10, the strings
		// start at x = 170, 260, 310, 370 and 420.
		float width1 = primaryPaint.measureText(primaryTexts[1]);
		canvas.drawText(primaryTexts[1], width / 2.0f - width1 / 2.0f, primaryBaseline, primaryPaint);
		
		float width2 = secondaryPaint.measureText(secondaryTexts[0]);
		canvas.drawText(secondaryTexts[0], width / 2.0f - width1 / 2.0f - width2 - specialTextPadding, secondaryBaseline, secondaryPaint);
		
		float width3 = primaryPaint.measureText(primaryTexts[0]);
		canvas.drawText(primaryTexts[0], width / 2.0f - width1 / 2.0f - width2 - width3 - specialTextPadding * 2, primaryBaseline, primaryPaint);
		
		float width4 = secondaryPaint.measureText(secondaryTexts[1]);
		canvas.drawText(secondaryTexts[1], width / 2.0f + width1 / 2.0f + specialTextPadding, secondaryBaseline, secondaryPaint);
		
		canvas.drawText(primaryTexts[2], width / 2.0f + width1 / 2.0f + width4 + specialTextPadding * 2, primaryBaseline, primaryPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored; the view is always exactly width by height.
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	public void setBackground(int background) {
		this.backgroundColor = background;
	}
	
	public void setSpecialTextPadding(int padding) {
		this.specialTextPadding = padding;
	}

	public void setTexts(String[] primaryTexts, String[] secondaryTexts) {
		// The arrays are kept by reference, so changing them later changes what the next draw
		// shows.
		this.primaryTexts = primaryTexts;
		this.secondaryTexts = secondaryTexts;
		invalidate();
	}

}
