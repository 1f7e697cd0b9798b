/*
 * A finger-painting screen: touches on MyView build a smoothed path that is drawn live and
 * committed to a screen-sized bitmap when the finger lifts. The brush, bitmap, canvas, path and
 * stroke history sit in static fields shared by the activity, its click handlers and the nested
 * view. MyView's constructor runs during setContentView and creates the bitmap and canvas;
 * onCreate then builds the paint and history before any draw or touch uses them. Undo rebuilds the
 * bitmap by replaying the recorded strokes. Save flattens the drawing onto white, writes a JPEG,
 * returns its path in the result intent and finishes.
 */
package cn.ralvitor.ecalendar.tools.notebook.imagelvjing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//自由绘图
public class FingerPaintActivity extends EFragmentActivity implements OnClickListener {
	/**
	 * Shared instance assigned to the paint when emboss is on; onClick compares by identity to
	 * tell which filter is active.
	 */
	private MaskFilter mEmboss;
	private MaskFilter mBlur;
	private RadioGroup sizeRadioGroup;
	private RadioButton defaultSizeButton;
	private static LinearLayout llMore, llSizeSelect, llColorView;
	private Button colorButton, blurButton, embossButton, eraserButton, saveButton, cancelButton, undoButton;
	private Button closeButton, moreButton, penButton;
	private static Paint paint;// 颜色，画笔
	private static Bitmap bitmap;
	private static Canvas canvas;
	private static Path path;
	private static Paint bitmapPaint;
	private MyView paintView;
	private LinearLayout llRoot;
	private ColorPickView colorPickView;// 调色板
	private static DisplayMetrics displayMetrics;// 屏幕参数
	/**
	 * Only non-eraser strokes are added, in drawing order, so undo can drop the last entry and
	 * replay the rest.
	 */
	private static List<StrokeRecord> strokeHistory;// 笔画历史记录，用于撤销
	/**
	 * Built on each finger-down while not erasing and appended on finger-up.
	 */
	private static StrokeRecord currentRecord;// 当前笔画参数

	@Override
	public boolean useGestureView() {
		return false; // 屏幕滑动
	}

	@Override
	public void onClick(View v) {
		// Every click first restores full opacity on the shared brush.
		paint.setAlpha(255);
		if (v == closeButton) {
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (v == colorButton) {
			if (llColorView.getVisibility() == View.VISIBLE) {
				llColorView.setVisibility(View.GONE);
			}
			else {
				llColorView.setVisibility(View.VISIBLE);
			}
			llMore.setVisibility(View.GONE);
			llSizeSelect.setVisibility(View.GONE);
		}
		else if (v == embossButton) {
			paint.setXfermode(null);// 退出橡皮擦状态
			if (paint.getMaskFilter() != mEmboss) {
				paint.setMaskFilter(mEmboss);
				embossButton.setBackgroundResource(R.drawable.list_bg_sel);
			}
			else {
				paint.setMaskFilter(null);
				embossButton.setBackgroundResource(R.drawable.blank);
			}
			llMore.setVisibility(View.GONE);
			blurButton.setBackgroundResource(R.drawable.selector_list_bg);
			eraserButton.setBackgroundResource(R.drawable.selector_list_bg);
		}
		else if (v == blurButton) {
			paint.setXfermode(null);
			if (paint.getMaskFilter() != mBlur) {
				paint.setMaskFilter(mBlur);
				blurButton.setBackgroundResource(R.drawable.list_bg_sel);
			}
			else {
				paint.setMaskFilter(null);
				blurButton.setBackgroundResource(R.drawable.blank);
			}
			llMore.setVisibility(View.GONE);
			embossButton.setBackgroundResource(R.drawable.selector_list_bg);
			eraserButton.setBackgroundResource(R.drawable.selector_list_bg);
		}
		else if (v == eraserButton) {
			// A null xfermode means normal drawing. DST_OUT clears destination pixels under the
			// stroke, so drawing with it erases to transparency.
			if (paint.getXfermode() == null) {
				paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
				eraserButton.setBackgroundResource(R.drawable.list_bg_sel);
			}
			else {
				paint.setXfermode(null);
				eraserButton.setBackgroundResource(R.drawable.blank);
			}
			llMore.setVisibility(View.GONE);
			embossButton.setBackgroundResource(R.drawable.selector_list_bg);
			blurButton.setBackgroundResource(R.drawable.selector_list_bg);
		}
		else if (v == saveButton) {
			saveBitmap();
		}
		else if (v == moreButton) {
			if (llMore.getVisibility() == View.VISIBLE) {
				llMore.setVisibility(View.GONE);
			}
			else {
				llMore.setVisibility(View.VISIBLE);
			}
			llSizeSelect.setVisibility(View.GONE);
			llColorView.setVisibility(View.GONE);
		}
		else if (v == penButton) {
			if (llSizeSelect.getVisibility() == View.VISIBLE) {
				llSizeSelect.setVisibility(View.GONE);
			}
			else {
				llSizeSelect.setVisibility(View.VISIBLE);
			}
			llColorView.setVisibility(View.GONE);
			llMore.setVisibility(View.GONE);
		}
		else if (v == undoButton) {
			// 撤销
			paintView.undo();
		}
		else if (v == cancelButton) {
			// 清空画纸
			bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(bitmap);
			paintView.invalidate();
			strokeHistory.clear();
			llMore.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fingerpaint_activity);
		paintView = (MyView) findViewById(R.id.my_view);
		strokeHistory = new ArrayList<StrokeRecord>();
		// 画笔初始化
		paint = new Paint();
		paint.setAntiAlias(true);// 抗锯齿
		paint.setDither(true);// 防抖动
		paint.setColor(Color.BLACK);// 默认颜色
		paint.setStyle(Paint.Style.STROKE);// 样式为空心
		paint.setStrokeJoin(Paint.Join.ROUND);// 圆角
		paint.setStrokeCap(Paint.Cap.ROUND);// 圆角
		paint.setStrokeWidth(5);// 默认画笔粗细为5

		// 浮雕效果
		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
		// 模糊效果
		mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		
		initViews();// 初始化按钮View
	}
	
	/**
	 * 初始化view，并设置监听
	 */
	private void initViews() {
		// The panels are static so MyView's hideMenus can reach them from touch handling.
		llRoot = (LinearLayout) findViewById(R.id.ll_root);
		llMore = (LinearLayout) findViewById(R.id.ll_more);
		llSizeSelect = (LinearLayout) findViewById(R.id.ll_sizeSelect);
		sizeRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		colorPickView = (ColorPickView) findViewById(R.id.color_view);
		llColorView = (LinearLayout) findViewById(R.id.ll_color_view);
		defaultSizeButton = (RadioButton) findViewById(R.id.rd_btn1);
		defaultSizeButton.setChecked(true);
		penButton = (Button) findViewById(R.id.btn_pen);
		moreButton = (Button) findViewById(R.id.btn_more);
		closeButton = (Button) findViewById(R.id.button1);
		colorButton = (Button) findViewById(R.id.btn_color);
		blurButton = (Button) findViewById(R.id.btn_mohu);
		embossButton = (Button) findViewById(R.id.btn_yinying);
		eraserButton = (Button) findViewById(R.id.btn_xiangpi);
		saveButton = (Button) findViewById(R.id.btn_save);
		cancelButton = (Button) findViewById(R.id.btn_quxiao);
		undoButton = (Button) findViewById(R.id.btn_undo);
		// 设置监听
		colorButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		blurButton.setOnClickListener(this);
		embossButton.setOnClickListener(this);
		eraserButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		penButton.setOnClickListener(this);
		// The root layout is handed to the inherited applyTheme.
		applyTheme(llRoot);
		// 笔画尺寸选择监听
		sizeRadioGroup.setOnCheckedChangeListener(sizeChangeListener);
		// A picked colour goes straight into the shared brush and applies from the next stroke on;
		// finished strokes keep the colour saved in their records.
		colorPickView.setOnColorPicked(new ColorPickView.OnColorPickedListener() {

			@Override
			public void onColorPicked(int color) {
				paint.setColor(color);
			}
		});
	}

	/**
	 * 保存位图
	 */
	private void saveBitmap() {
		// The output is CommonUtils.dipToPx(this, 44) shorter than the screen. The drawing is
		// copied from the top-left, so rows below that height are dropped.
		int heightAdjust = displayMetrics.heightPixels - CommonUtils.dipToPx(this, 44);
		// 新建一个相同大小的Bitmap
		Bitmap outputBitmap = Bitmap.createBitmap(displayMetrics.widthPixels, heightAdjust, Bitmap.Config.ARGB_8888);
		Canvas outputCanvas = new Canvas(outputBitmap);
		// The drawing bitmap is transparent where nothing was drawn or where the eraser cleared
		// it, and JPEG keeps no alpha, so white is laid down first as the background.
		outputCanvas.drawColor(getResources().getColor(R.color.white));
		// 按原来的Bitmap画出新的Bitmap
		outputCanvas.drawBitmap(bitmap, 0, 0, null);

		outputCanvas.save(Canvas.ALL_SAVE_FLAG);
		outputCanvas.restore();
		// Each save gets a new name from the current time in milliseconds; missing parent
		// directories are created before the stream is opened.
		File file = new File(AppConstants.iconDir + System.currentTimeMillis() + ".jpg");
		File dirs = file.getParentFile();
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// The file path is returned with RESULT_OK only when the stream was opened. The
			// activity finishes in this block whether or not writing succeeded, unless flush or
			// close throws.
			try {
				if (fileOutputStream != null) {
					fileOutputStream.flush();
					fileOutputStream.close();
					Intent output = new Intent();
					output.putExtra("filePath", file.getAbsolutePath());
					setResult(RESULT_OK, output);
				}
				if(outputBitmap!=null&&!outputBitmap.isRecycled()){
					outputBitmap.recycle();
				}
				finish();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Maps each size radio button to a stroke width in pixels (5, 10, 15, 20 or 30); an unknown id
	 * leaves the width as it is. Either way the size panel closes.
	 */
	RadioGroup.OnCheckedChangeListener sizeChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int id) {
			// 修改画笔粗细
			switch (id) {
			case R.id.rd_btn1:
				paint.setStrokeWidth(5);
				break;
			case R.id.rd_btn2:
				paint.setStrokeWidth(10);
				break;
			case R.id.rd_btn3:
				paint.setStrokeWidth(15);
				break;
			case R.id.rd_btn4:
				paint.setStrokeWidth(20);
				break;
			case R.id.rd_btn5:
				paint.setStrokeWidth(30);
				break;

			default:
				break;
			}
			llSizeSelect.setVisibility(View.GONE);
		}
	};

	/**
	 * The three constructors are identical: each sets the shared display metrics, a screen-sized
	 * bitmap with its canvas, an empty path and the dithering paint used to blit the bitmap. The
	 * bitmap is sized to the screen, not to the view.
	 */
	public static class MyView extends View {
		private float mX, mY;
		private static final float TOUCH_TOLERANCE = 4;// 精度

		public MyView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			// 获取屏幕尺寸
			displayMetrics = getResources().getDisplayMetrics();
			// 初始化画布
			bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			// 初始化笔画
			path = new Path();
			// 初始化位图画笔、
			bitmapPaint = new Paint(Paint.DITHER_FLAG);
		}

		public MyView(Context context, AttributeSet attrs) {
			super(context, attrs);
			// 获取屏幕尺寸
			displayMetrics = getResources().getDisplayMetrics();
			// 初始化画布
			bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			// 初始化笔画
			path = new Path();
			// 初始化位图画笔、
			bitmapPaint = new Paint(Paint.DITHER_FLAG);
		}

		public MyView(Context context) {
			super(context);
			// 获取屏幕尺寸
			displayMetrics = getResources().getDisplayMetrics();
			// 初始化画布
			bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			// 初始化笔画
			path = new Path();
			// 初始化位图画笔、
			bitmapPaint = new Paint(Paint.DITHER_FLAG);
		}

		/**
		 * 点击屏幕，落笔
		 * 
		 * @param x
		 *            触点x坐标
		 * @param y
		 *            触点y坐标
		 */
		private void touchDown(float x, float y) {
			// A new Path is created for each stroke so the record saved below keeps its own path
			// after later strokes begin.
			path = new Path();// 初始化笔画
			// 保存笔画尺寸
			if (paint.getXfermode() == null) {
				// 保存笔画颜色
				currentRecord = new StrokeRecord();
				// The record holds the shared paint itself, not a copy, so undo copies it and applies
				// color, width and mask filter before replaying each path.
				currentRecord.paint = paint;
				currentRecord.color = paint.getColor();
				currentRecord.strokeWidth = paint.getStrokeWidth();
				// 保存笔画样式
				currentRecord.maskFilter = paint.getMaskFilter();
				currentRecord.path = path;
			}
			// mX and mY track the last accepted point, which touchMove uses for smoothing and
			// touchUp uses for the final segment.
			path.moveTo(x, y);
			mX = x;
			mY = y;
		}

		/**
		 * 手指离开屏幕
		 */
		private void touchUp() {
			// Ends the path at the last accepted point, then draws it permanently into the bitmap
			// with the current brush, including eraser mode.
			path.lineTo(mX, mY);
			canvas.drawPath(path, paint);
			// 将完成笔画保存至历史纪录
			if (paint.getXfermode() == null) {
				// Eraser strokes reach the bitmap but are never recorded, so an undo rebuild
				// starts from a blank bitmap without them.
				strokeHistory.add(currentRecord);
			}
			// kill this so we don't double draw,双缓冲机制
			path = null;
		}

		/**
		 * 手指在屏幕上滑动
		 * 
		 * @param x
		 *            触点x坐标
		 * @param y
		 *            触点y坐标
		 */
		private void touchMove(float x, float y) {

			// Moves under 4 pixels on both axes are ignored. Otherwise a quadratic curve runs to
			// the midpoint with the previous point as control. For example, from (10,10) to
			// (16,12) dx is 6, giving quadTo(10,10,13,11) and a new last point of (16,12); a move
			// to (12,13) from (10,10) is skipped.
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);

			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;

			}
		}

		/**
		 * 当手指触摸屏幕，隐藏菜单 撤销，画笔菜单，或者调色板
		 * 
		 */
		private void hideMenus() {
			if (llMore.getVisibility() == View.VISIBLE) {
				llMore.setVisibility(View.GONE);
			}
			if (llSizeSelect.getVisibility() == View.VISIBLE) {
				llSizeSelect.setVisibility(View.GONE);
			}
			if (llColorView.getVisibility() == View.VISIBLE) {
				llColorView.setVisibility(View.GONE);
			}
		}

		/**
		 * Undo also leaves eraser mode.
		 */
		public void undo() {
			// 退出橡皮擦状态
			if (paint.getXfermode() != null) {
				paint.setXfermode(null);
			}
			if (strokeHistory != null) {
				int size = strokeHistory.size();
				// With no recorded strokes nothing changes, not even the bitmap.
				if (size <= 0) {
					return;
				}
				// The drawing is rebuilt rather than edited: a blank bitmap, then every remaining
				// record redrawn in order. For example, with three strokes, index 2 is removed and
				// strokes 0 and 1 are drawn again.
				bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
				canvas.setBitmap(bitmap);
				strokeHistory.remove(size - 1);
				// The replay uses a copy, so the shared paint keeps the user's current color, width
				// and filter.
				Paint replayPaint = new Paint(paint);
				Iterator<StrokeRecord> it = strokeHistory.iterator();
				while (it.hasNext()) {
					StrokeRecord strokeRecord = it.next();
					replayPaint.setColor(strokeRecord.color);
					replayPaint.setStrokeWidth(strokeRecord.strokeWidth);
					replayPaint.setMaskFilter(strokeRecord.maskFilter);
					canvas.drawPath(strokeRecord.path, replayPaint);
				}
				invalidate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Each frame is layered as a white background, then the committed bitmap, then the
			// stroke in progress, which is null between a finger-up and the next finger-down.
			canvas.drawColor(getResources().getColor(R.color.white));
			// The bitmap can be null after onDestroy has cleared it; a blank one is created here.
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
			}
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
			if (path != null) {
				canvas.drawPath(path, paint);
			}
			super.onDraw(canvas);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		/**
		 * 捕获触点动作，判断
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			// Other actions return true without a redraw. Down closes any open panel before
			// starting the stroke.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				hideMenus();
				touchDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				touchUp();
				break;
			default:
				return true;
			}
			invalidate();
			return true;
		}

	}

	/**
	 * A snapshot of the brush taken when a stroke starts; undo replays it using color,
	 * strokeWidth, maskFilter and path.
	 */
	public static class StrokeRecord {
		/** 笔画样式 */
		public MaskFilter maskFilter;

		/** 笔画粗细 */
		public float strokeWidth;

		/** 笔画颜色 */
		public int color;

		/** 画笔 */
		public Paint paint;

		/** 路径 */
		public Path path;
	}

	@Override
	protected void onDestroy() {
		// The static bitmap outlives the activity, so it is recycled and nulled here; onDraw
		// recreates it if needed.
		if(bitmap!=null&&!bitmap.isRecycled()){
			bitmap.recycle();
			bitmap=null;
		}
		// The panel references are cleared only while llMore still belongs to this activity's
		// layout, so panels set by another instance stay untouched.
		if (llMore != null && llMore == findViewById(R.id.ll_more)) {
			llMore = null;
			llSizeSelect = null;
			llColorView = null;
		}
		System.gc();
		super.onDestroy();
	}
}
