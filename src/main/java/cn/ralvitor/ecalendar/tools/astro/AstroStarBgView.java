/*
 * Paints an animated header background: a vertical blue gradient, a star bitmap stretched to
 * screen width, diagonal meteors, and two curved trails each with a moving dot. A worker thread
 * started by start() advances both dots 2 px every 80 ms and calls postInvalidate. Each onDraw
 * then moves every active meteor one step, drops those that left the view and tops the count back
 * up to two. stop() ends the thread's loop; start() can run once per view, since it starts the
 * same Thread.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class AstroStarBgView extends View implements Runnable {
	private Context context;
	private Bitmap starBitmap,meteorBitmap;
	private Paint bgPaint,bitmapPaint;
	private Rect starSourceRect,starTargetRect;
	private ArrayList<Star> stars;
	private Iterator<Star> starIterator;

	private Random random ;
	private int width,height;
	private LinearGradient gradient;

	private Thread animThread;
	private boolean running = false;

    /**
     * Number of meteors kept alive; spawnStars and onDraw top up to it.
     */
    private final int minStarCount = 2;
    private final int extraStarCount = 3;
    private final int stepSize = 1;

    /**
     * 用于plane-line类型显示Path路径上一点的坐标
     */
    private float[] posTan1 = new float[2], posTan2 = new float[2];
    /**
     * 用于画Path路径，以及该路径上移动的点
     */
    private Path path1,path2;
    private int starPathPos1,starPathPos2;
    private PathMeasure pathMeasure;
    private Paint trailPaint,dotPaint;
    private int resetDistance1,resetDistance2; // pathMeasure&posTan后面空留长度，便于表现点的reset行为

	public AstroStarBgView(Context context) {
		super(context);
		initView(context);
	}

	public AstroStarBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public AstroStarBgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * A meteor that waits until nextTime, then moves 15 dp left and 15 dp down each time the view
	 * draws.
	 */
	private class Star {
		private int posX;
		private int posY;
		private int speed = CommonUtils.dipToPx(context, 15);
        private long nextTime; // time after which the star starts moving, in millis

		public Star() {
		}

		/**
		 * Restarts at a random x in 0..width-1 on the top edge, held back by 500, 1000 or 1500 ms.
		 */
		public void reset() {
			posX = random.nextInt(width);
			posY = 0;
            nextTime = System.currentTimeMillis() + (random.nextInt(3) + 1) * 500;
		}

		public void step() {
			posX = posX - speed;
			posY = posY + speed;
		}
	}
	
	private void spawnStars(int count) {
        // Adds nothing while two or more meteors exist, so the list never grows past the minimum
        // through this method.
        if (stars.size() >= minStarCount) return;
		for (int i = 0; i < count; i++) {
			Star star = new Star();
			star.reset();
			stars.add(star);
		}
	}

	private void initView(Context context) {
		// Uses a hardware layer from Honeycomb on, since the view redraws about every 80 ms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		pathMeasure = new PathMeasure();

		this.context = context;
		animThread = new Thread(this);
		
		random = new Random();
		stars = new ArrayList<Star>();

		// Width is taken from AppConstants.screenWidth and bounds the clip, the bitmap target, meteor
		// x positions and both trail curves.
		width = AppConstants.screenWidth;
		resetDistance1 = CommonUtils.dipToPx(context, 50);
		resetDistance2 = CommonUtils.dipToPx(context, 80);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Header height is 176 dp, plus the status bar height from KitKat on.
			height = CommonUtils.dipToPx(context, 176);
		} else {
			height = CommonUtils.dipToPx(context, 176) + CommonUtils.getStatusBarHeight(context);
		}


        starBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.astro_star_bg);
        meteorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.astro_meteor);
		gradient = new LinearGradient(0, 0, 0, height,
				Color.parseColor("#ff3d4090"),
				Color.parseColor("#ff3496cd"), Shader.TileMode.MIRROR);
		bgPaint = new Paint();
		bgPaint.setShader(gradient);
		bgPaint.setDither(true);
		bgPaint.setAntiAlias(true);
		bitmapPaint = new Paint();
		bitmapPaint.setDither(true);
		bitmapPaint.setAntiAlias(true);

		trailPaint = new Paint();
		trailPaint.setColor(getResources().getColor(R.color.white_10));
		trailPaint.setStyle(Paint.Style.STROKE);
		trailPaint.setStrokeWidth(CommonUtils.dipToPx(context, 1));
		trailPaint.setAntiAlias(true);

		dotPaint = new Paint();
		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.FILL);

		// The whole bitmap is the source, and the target stretches it to the view width.
		starSourceRect = new Rect(0, 0, starBitmap.getWidth(), starBitmap.getHeight());
		starTargetRect = new Rect(0, 0, width, starBitmap.getHeight());

        path1 = new Path();
        path1.moveTo(0, height / 3f);
        path1.quadTo(width / 2f, height / 3f + CommonUtils.dipToPx(context, 8), width, height * 3f / 4);
        pathMeasure.setPath(path1, false);
        // The dots start partway along their paths: two thirds along path1 and halfway along
        // path2.
        starPathPos1 = (int) (pathMeasure.getLength() * 2 / 3);
        path2 = new Path();
        path2.moveTo(0, height / 3f + CommonUtils.dipToPx(context, 16));
        path2.quadTo(width / 2f - CommonUtils.dipToPx(context, 16), height / 3f + CommonUtils.dipToPx(context, 18), width * 7f / 8, height);
        pathMeasure.setPath(path2, false);
        starPathPos2 = (int) (pathMeasure.getLength() / 2);
	}

    private void drawTrails(Canvas c) {
        c.drawPath(path1,trailPaint);
        c.drawPath(path2,trailPaint);
        pathMeasure.setPath(path1, false);
        // The dot is drawn while its position lies on the path. Past the end it stays hidden for
        // resetDistance more pixels, then restarts at 0. With a 300 px path and resetDistance1 of
        // 100 px, positions 300 through 398 show no dot and 400 resets it, about 50 ticks or 4 s.
        if (starPathPos1 < pathMeasure.getLength()) {
            pathMeasure.getPosTan(starPathPos1, posTan1, null);
            dotPaint.setColor(getResources().getColor(R.color.horoscope_plane1));
            c.drawCircle(posTan1[0], posTan1[1], CommonUtils.dipToPx(context, 3), dotPaint);
        } else if (starPathPos1 >= pathMeasure.getLength() + resetDistance1) {
            starPathPos1 = 0;
        }

        pathMeasure.setPath(path2, false);
        if (starPathPos2 < pathMeasure.getLength()) {
            pathMeasure.getPosTan(starPathPos2, posTan2, null);
            dotPaint.setColor(getResources().getColor(R.color.horoscope_plane2));
            c.drawCircle(posTan2[0], posTan2[1], CommonUtils.dipToPx(context, 4), dotPaint);
        } else if (starPathPos2 >= pathMeasure.getLength() + resetDistance2) {
            starPathPos2 = 0;
        }
    }
	
	public void start() {
		spawnStars(minStarCount);
		running = true;
		animThread.start();
	}

	public void stop() {
		running = false;
		animThread = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Clip and background cover only width by height, the fixed header area.
		canvas.clipRect(0, 0, width, height);
		canvas.drawRect(0, 0, width, height, bgPaint);
		canvas.drawBitmap(starBitmap, starSourceRect, starTargetRect, bitmapPaint);

		starIterator = stars.iterator();
		while (starIterator.hasNext()) {
			Star star = starIterator.next();
            // Meteors still waiting keep their slot and are neither moved nor drawn.
            if (star.nextTime > System.currentTimeMillis()) continue;
			// A meteor is removed once it is fully past the left edge or below the bottom; the
			// top-up after the loop replaces it.
			if (star.posX < -meteorBitmap.getWidth() || star.posY > height) {
				starIterator.remove();
			} else {
				star.step();
				canvas.drawBitmap(meteorBitmap, star.posX,	star.posY, bitmapPaint);
			}
		}
		if (stars.size() < minStarCount) {
			spawnStars(minStarCount - stars.size());
		}
        drawTrails(canvas);
	}

	@Override
	public void run() {
		// Positions are bumped off the UI thread, and postInvalidate schedules onDraw back on it.
		while (running) {
			try {
				Thread.sleep(80);
				starPathPos1 += 2;
				starPathPos2 += 2;
			} catch (InterruptedException e) {
                e.printStackTrace();
			}
			postInvalidate();
		}
	}

}
