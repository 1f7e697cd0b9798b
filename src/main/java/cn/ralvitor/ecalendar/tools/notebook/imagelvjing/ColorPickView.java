/*
 * Draws a gradient strip as wide as the screen, running through seven opaque colour stops, and
 * lets the user drag along it to choose a colour. Each touch turns the finger's x position into a
 * fraction from 0 to 1 of the screen width. pickColor blends the two stops on either side of that
 * fraction, and onDraw redraws the picker bitmap at the touch point. Down and move events only
 * update currentColor; lifting the finger also passes the colour to the listener given to
 * setOnColorPicked, so that listener must be set before the first touch ends.
 */
package cn.ralvitor.ecalendar.tools.notebook.imagelvjing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.weather.cool.R;

/**
 * 横向渐变取色条控件，拖动选择颜色
 */
public class ColorPickView extends View {
	private Paint paint;
	/**
	 * Built once over the full screen width, so the colour drawn at each x matches the colour
	 * onTouchEvent computes for that x.
	 */
	private Shader gradient = null;
	private DisplayMetrics dm;
	private OnColorPickedListener colorListener;
	private int[] colors = new int[] { 0xFF000000, 0xFFFF00FF, 0xFF0000FF,
			0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000, };
	/**
	 * Last blended colour; pickColor writes it only for fractions inside 0..1.
	 */
	private int currentColor;
	/**
	 * Left edge of the picker bitmap in onDraw, taken from the raw touch x with no clamping.
	 */
	private float touchX = 0;
	// 计算屏幕一半距离
	private int half;
	private Bitmap selectBitmap;

	/**
	 * Used when inflated from XML; sets up the same state as the one-argument constructor and
	 * forces the view to screen width by 100 pixels through LinearLayout params.
	 */
	public ColorPickView(Context context, AttributeSet attrs) {
		super(context, attrs);

		dm = context.getResources().getDisplayMetrics();
		gradient = new LinearGradient(0, 0, dm.widthPixels, 100, colors, null,
				Shader.TileMode.CLAMP);
		paint = new Paint();
		half = dm.widthPixels / 2;

		//当前控件所需要的实际宽高
		setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels, 100));

		// Decoded once here and reused on every onDraw.
		selectBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.paint_picker);
	}

	public ColorPickView(Context context) {
		super(context);

		dm = context.getResources().getDisplayMetrics();
		gradient = new LinearGradient(0, 0, dm.widthPixels, 100, colors, null,
				Shader.TileMode.CLAMP);
		paint = new Paint();
		half = dm.widthPixels / 2;
		setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels, 100));

		selectBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.paint_picker);
	}

	/**
	 * Blends one channel linearly: s at p=0 and d at p=1, rounded. For example s=0, d=255, p=0.5
	 * gives 0+round(127.5)=128.
	 */
	private int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}

	/**
	 * 按比例在颜色数组中插值取色，isUp为true时回调监听
	 */
	private int pickColor(int colors[], float unit, boolean isUp) {// 颜色范围
		// Values outside 0..1 return a stop colour directly, without updating currentColor or
		// calling the listener.
		if (unit < 0) {
			return colors[0];
		}
		if (unit > 1) {
			return colors[colors.length - 1];
		}

		// Scales unit onto the 6 gaps between the 7 stops. For example, unit 0.25 gives p=1.5, so
		// i=1 and the fraction 0.5 blends colors[1] with colors[2]. i is capped at the last gap, so
		// i+1 stays inside the array and unit 1 gives the last stop.
		float p = unit * (colors.length - 1);
		int i = Math.min((int) p, colors.length - 2);
		p -= i;

		int c0 = colors[i];
		int c1 = colors[i + 1];
		// 颜色转换
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);

		currentColor = Color.argb(a, r, g, b);
		if (isUp) {
			colorListener.onColorPicked(currentColor);
		}

		return currentColor;
	}

	// 自定义回调接口
	public interface OnColorPickedListener {
		void onColorPicked(int color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The gradient shader goes on the shared paint. The bitmap is drawn with a new plain Paint
		// so the shader does not fill it.
		paint.setShader(gradient);
		canvas.drawRect(0, 0, dm.widthPixels, 100, paint);
		canvas.drawBitmap(selectBitmap,touchX,0, new Paint());
	}

	// 移动取色条处理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 计算偏移量
		float deltaX = event.getX() - half;

		touchX = event.getX();
		// deltaX + half equals event.getX(), so unit is x clamped to 0..2*half and divided by
		// 2*half. For example, with half 540 and x=270, unit is 0.25; with x=-20, unit is 0.
		// Because of the clamp, pickColor's out-of-range branches are never reached from here.
		float unit = Math.max(0, Math.min(half * 2, deltaX + half)) / (half * 2);

		// 处理move 和按下事件
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			pickColor(colors, unit, false);
			break;
		case MotionEvent.ACTION_UP:// 抬起事件
			pickColor(colors, unit, true);
			break;
		// Other actions, such as cancel, are consumed without picking a colour or redrawing.
		default:
			return true;
		}
		// Redraws so the picker bitmap follows touchX.
		invalidate();
		return true;
	}

	// set方法为color接口赋值
	public void setOnColorPicked(OnColorPickedListener colorListener) {

		this.colorListener = colorListener;
	}
}
