/*
 * Draws a day's sun path: a chord line, a dashed upper arc between sunrise and sunset, time labels
 * and icons at the arc ends. setTimes turns "HH:mm" strings into minutes of the day and redraws.
 * onDraw compares the current clock time with that range to shade the travelled part of the arc
 * and place a sun dot, or shades the whole arc outside daylight. The geometry is recomputed from
 * the view size on every draw.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.weather.cool.R;

import java.util.Calendar;

/**
 * 日出日落控件
 **/
public class SunriseView extends ImageView {
	private int textSize = 16; // 文字大小

	private float viewWidth = 0; // 控件宽
	private float viewHeight = 0; // 控件高
	private float textOffsetX = 0;
	private float arcBottom = 0;
	private float centerX = 0;
	private float centerY = 0;

	private final float density; // 密度比

	private int arcSweep = 140;

	private int sunriseMinute = 360;
	private int sunsetMinute = 1080;

	private String sunriseText = "06:00";
	private String sunsetText = "18:00";

	private Bitmap sunsetIcon;

	private Bitmap sunriseIcon;

	private Paint paint;

	private float arcRadius; // 弯曲半径

	public SunriseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = this.getResources().getDisplayMetrics().density; // 获取手机密度
		textSize = (int) (14 * density);
		paint = new Paint();
		paint.setAntiAlias(true); // 抗锯齿
		paint.setStyle(Paint.Style.STROKE); // 设置画笔为空心

		textOffsetX = 18 * density;
		arcBottom = textSize + 48 * density;
		sunsetIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_sunset); // 加载位图资源
		sunriseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sunrise); // 加载位图资源
	}

	public void setTimes(String sunrise, String sunset) {

		try {
			// "05:42" gives 5·60+42 = 342. Any parse failure, including a null string or a missing
			// colon, resets both times to 06:00 and 18:00, so new and default values never mix.
			String[] timeParts = sunrise.split(":");
			int hour = Integer.parseInt(timeParts[0]);
			int minute = Integer.parseInt(timeParts[1]);
			this.sunriseMinute = hour * 60 + minute;

			timeParts = sunset.split(":");
			hour = Integer.parseInt(timeParts[0]);
			minute = Integer.parseInt(timeParts[1]);
			this.sunsetMinute = hour * 60 + minute;

			this.sunriseText = sunrise;
			this.sunsetText = sunset;
		} catch (Exception e) {
			this.sunriseMinute = 360;
			this.sunsetMinute = 1080;

			this.sunriseText = "06:00";
			this.sunsetText = "18:00";
		}

		invalidate(); // 重绘
	}

	@Override
	protected void onDraw(Canvas canvas) {
		viewWidth = this.getWidth(); // 控件宽
		viewHeight = this.getHeight(); // 控件高

		Calendar now = Calendar.getInstance();
		int nowHour = now.get(Calendar.HOUR_OF_DAY);
		int nowMinute = now.get(Calendar.MINUTE);

		paint.setStyle(Paint.Style.STROKE); // 设置画笔为空心
		paint.setStrokeWidth(1 * density);
		paint.setAntiAlias(true); // 抗锯齿

		// The radius is 39% of the width; with a sweep of 140 the chord half-width is r·sin 70°
		// and the chord sits r·cos 70° above the centre, at viewHeight − arcBottom.
		arcRadius = viewWidth * 0.39f;

		// 根据半径算出弦长
		float lineW = (float) (arcRadius * Math.sin(arcSweep / 2 * Math.PI / 180));
		float lineH = (float) (arcRadius * Math.cos(arcSweep / 2 * Math.PI / 180));

		centerY = viewHeight - arcBottom + lineH; // 圆弧中心的y坐标
		centerX = viewWidth / 2;

		// 圆弧中心点会超出控件
		if (centerY - arcRadius < 0) {
			// When the circle's top would rise above the view, the sweep narrows to 100 and the
			// geometry is recomputed; arcSweep keeps that value for every later draw.
			arcSweep = 100;
			lineW = (float) (arcRadius * Math.sin(arcSweep / 2 * Math.PI / 180)); // 根据半径算出弦长
			lineH = (float) (arcRadius * Math.cos(arcSweep / 2 * Math.PI / 180));

			centerY = viewHeight - arcBottom + lineH; // 圆弧中心的y坐标
			centerX = viewWidth / 2;
		}

		// 画参考线
		paint.setColor(0x80ffffff);
		canvas.drawLine(textOffsetX, centerY - lineH, viewWidth - textOffsetX, centerY - lineH, paint);

		// 画虚弧
		DashPathEffect dash = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		paint.setPathEffect(dash);
		paint.setStrokeWidth(1.5f * density);
		RectF arcRect = new RectF(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius); // 截取扇形的矩形框
		// A start angle of (180 − sweep)/2 − 180 is −160 for a sweep of 140, so the arc passes
		// −90, the top, and ends at −20, meeting the chord ends.
		canvas.drawArc(arcRect, (180 - arcSweep) / 2 - 180, arcSweep, false, paint);

		// 显示文字
		paint.setPathEffect(null);
		paint.setColor(0x80ffffff);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(0f);
		paint.setStyle(Paint.Style.FILL);
		// Each label is centred under its arc end, with its baseline one icon height plus one text
		// size below the chord.
		canvas.drawText("日出" + sunriseText, centerX - lineW, centerY - lineH + textSize + sunriseIcon.getHeight(), paint);
		canvas.drawText("日落" + sunsetText, centerX + lineW, centerY - lineH + textSize + sunsetIcon.getHeight(), paint);
		int nowMinuteOfDay = nowHour * 60 + nowMinute;

		if (nowMinuteOfDay >= sunriseMinute && nowMinuteOfDay <= sunsetMinute) // 太阳在日出日落时间内
		{
			// Integer arithmetic: sunrise 360, sunset 1080 and a current time of 720 give
			// 140·360/720 = 70 degrees.
			int sweptDegrees = (arcSweep * (nowMinuteOfDay - sunriseMinute) / (sunsetMinute - sunriseMinute));
			paint.setColor(0x27ffffff);
			paint.setStrokeWidth(0f);
			paint.setStyle(Paint.Style.FILL);
			// The sun's angle is 160 − sweptDegrees for a sweep of 140. A sweptDegrees of 70 gives 90°, so
			// dx is 0 and dy is the radius, which puts the sun at the top.
			float dx = (float) (arcRadius * Math.cos((180 - (180 - arcSweep) / 2 - sweptDegrees) * Math.PI / 180));
			float dy = (float) (arcRadius * Math.sin((180 - (180 - arcSweep) / 2 - sweptDegrees) * Math.PI / 180));
			// The shape runs from the left edge of the line to the arc start, along the travelled
			// arc to the sun, then straight down to the chord and closed, shading the area under
			// the path so far.
			Path path = new Path();
			path.moveTo(textOffsetX, centerY - lineH);
			path.arcTo(arcRect, 180 + (180 - arcSweep) / 2, sweptDegrees);
			path.lineTo(centerX + dx, centerY - lineH);
			path.close();
			canvas.drawPath(path, paint);

			paint.setColor(0xa0ffffff);
			canvas.drawCircle(centerX + dx, centerY - dy, 7 * density, paint);
		} else {
			paint.setColor(0x27ffffff);
			paint.setStyle(Paint.Style.FILL);
			// Outside daylight the whole arc is filled with the same faint colour instead of a
			// partial area.
			canvas.drawArc(arcRect, (180 - arcSweep) / 2 - 180, arcSweep, false, paint);
		}

		// 显示图片
		canvas.drawBitmap(sunriseIcon, centerX - lineW - sunriseIcon.getWidth() / 2, centerY - lineH - sunriseIcon.getHeight() * (5 - 5) / 2,
				null);
		// The vertical offset term evaluates to zero, so each icon's top edge sits on the chord,
		// centred horizontally on its arc end.
		canvas.drawBitmap(sunsetIcon, centerX + lineW - sunsetIcon.getWidth() / 2, centerY - lineH - sunsetIcon.getHeight() * (5 - 5) / 2, null);
		super.onDraw(canvas);
	}
}
