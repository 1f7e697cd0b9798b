/*
 * Runs a fortune-stick drawing screen: a button click shakes the jar image while a background
 * thread picks a random stick id from 1 to 100 and reads its row from a bundled SQLite database.
 * The row comes back to the main thread as a handler message, which stores it, waits until the
 * shake has run at least 1500 ms, then stops the shake and floats up the stick text. When that
 * float-up ends, the button switches from drawing to opening the result screen, and reset()
 * switches it back. The database is opened only after the storage permission is granted; before
 * that, a draw finds no row.
 */
package cn.ralvitor.ecalendar.tools.wongtaisin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.WongTaiSinBean;
import cn.ralvitor.ecalendar.common.permission.PermissionHelper;
import cn.ralvitor.ecalendar.common.permission.PermissionListener;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.Calendar;
import java.util.Random;

public class WongTaiSinView implements View.OnClickListener {

	private View rootView;
	private ImageView personView; // 黄大仙人物头像特写
	private ImageView jarView; // 摇签罐子
	private TextView qianText; // 摇到的签
	private Button resultButton; // 摇签结果按钮
	private Activity activity;
	private String gongLiDate = "";
	private String nongLiDate = "";

	private Animation shakeAnimation; // 摇签抖动动画
	private Animation showAnimation; // 签上浮显示动画

	private Random random = new Random();
	private WongTaiSinBean result; // 结果

	private SQLiteDatabase database;

	/**
	 * True while the button starts a new draw; it turns false only after a stick has been shown,
	 * and from then on the button opens the result instead.
	 */
	private boolean canShake = true; // 是否可以摇签
	/**
	 * The handler compares against this to hold the stick back until the shake has lasted 1500 ms.
	 */
	private long startTime = 0L; // 摇签开始时间 ，为了平滑结束动画

	/**
	 * Message codes for the handler: row loaded, no row, show the stick, and switch the button.
	 */
	private final int msgLoaded = 1001;
	private final int msgEmpty = 1002;
	private final int msgShowResult = 1003;
	private final int msgEnableButton = 1004;

	/**
	 * Order matters: drawLot reads the cursor by index in this order, and openResult reuses
	 * entries 2 to 6 as Intent extra keys.
	 */
	public static String[] columnNames = new String[] { "id", "num", "qianNum", "xiongJi", "title", "qianci",
			"beijing", "liunian", "shiye", "caifu", "zishen", "jiating", "yinyuan", "yiju", "mingyu",
			"jiankan", "youyi" };

	public WongTaiSinView(final Activity activity) {
		long start = System.currentTimeMillis();
		this.activity = activity;
		initViews(activity);
		// The database is set only inside this callback, so a draw before the grant or after a
		// denial finds database null and ends as an empty result.
		PermissionHelper.requestPermissions(activity, new PermissionListener() {
			@Override
			public void onResult(boolean allGranted) {
				if (allGranted) {
					AssetsDatabaseManager manager = AssetsDatabaseManager.getInstance(activity.getApplicationContext());
					database = manager.openDatabase("huangdaxianqian.db");
					initDate();
					CommonUtils.log("WongTaiSinActivity WongTaiSinView COST: " + (System.currentTimeMillis() - start));
				} else {
					CommonUtils.showToast(activity, "请开启存储权限");
				}
			}
		}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Returns null when the database is not open; the caller must close any non-null cursor it
	 * gets.
	 */
	private Cursor queryById(String id) {
		Cursor cursor = null;
		if (database != null) {
			cursor = database.query("huangdaxianqian", columnNames, "id=?", new String[] { id }, null, null,
					null, null);
		}
		return cursor;
	}

	private void initViews(Activity activity) {
		rootView = LayoutInflater.from(activity).inflate(R.layout.view_wongtaisin, null);

		resultButton = (Button) rootView.findViewById(R.id.btn_result);
		resultButton.setOnClickListener(this);

		personView = (ImageView) rootView.findViewById(R.id.person);

		jarView = (ImageView) rootView.findViewById(R.id.qian_jar);

		qianText = (TextView) rootView.findViewById(R.id.qian);
		qianText.setOnClickListener(this);
	}

	/**
	 * 结果解析
	 *
	 * @param result 摇签结果
	 */
	private void openResult(WongTaiSinBean result) {
		Intent intent = new Intent(this.activity, ResultActivity.class);
		// Extra keys are taken from columnNames, so the result screen reads each value under its
		// column name.
		intent.putExtra(columnNames[2], result.qianNum);
		intent.putExtra(columnNames[3], result.xiongji);
		intent.putExtra(columnNames[4], result.title);
		intent.putExtra(columnNames[5], result.qianci);
		intent.putExtra(columnNames[6], result.beijing);
		// qianId is set on the main thread together with result, so both come from the same draw.
		intent.putExtra("qianId", qianId);
		intent.putExtra("others", result.others);
		intent.putExtra("time", gongLiDate + " 农历" + nongLiDate);

		// The result screen is started with request code 2000, so the host activity gets its
		// return through onActivityResult.
		activity.startActivityForResult(intent, 2000);
	}

	private void initDate() {
		// 初始化时间
		Calendar c = Calendar.getInstance();// 获取日期
		EcalendarTableDataBean ecalendar = new EcalendarTableDataBean();
		ecalendar.syear = c.get(Calendar.YEAR);
		// Calendar months count from zero, so adding 1 gives January as 1.
		ecalendar.smonth = c.get(Calendar.MONTH) + 1;
		ecalendar.sdate = c.get(Calendar.DATE);
		ecalendar.isNormal = 1;
		gongLiDate = ecalendar.getGongLiYearMonthDate();
		nongLiDate = ecalendar.getNongLiMonthDate();
	}

	public View getView() {

		return rootView;
	}

	/**
	 * 重置摇签状态
	 */
	public void reset() {
		// With canShake true again, the next button click starts a new draw instead of reopening
		// the old result; result itself is kept until a new message replaces it.
		canShake = true;
		resultButton.setText("摇一摇求签");
		if (qianText.getVisibility() == View.VISIBLE) {
			qianText.setVisibility(View.INVISIBLE);
			qianText.setText("");
		}
	}

	/**
	 * 抽签
	 */
	public void drawLot() {
		startShakeAnimation();
		startTime = System.currentTimeMillis();
		// The query runs off the main thread and touches no view; what it finds is handed back
		// through handler.
		new Thread() {
			@Override
			public void run() {
				// nextInt(100) yields 0 to 99, so id runs from 1 to 100.
				final int id = random.nextInt(100) + 1;

				Cursor cursor = queryById(id + "");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						WongTaiSinBean bean = new WongTaiSinBean();
						bean.qianNum = cursor.getString(2);
						bean.xiongji = cursor.getString(3);
						bean.title = cursor.getString(4);
						bean.qianci = cursor.getString(5);
						bean.beijing = cursor.getString(6);
						// Cursor columns 7 to 16 fill others[0] to others[9] in columnNames order.
						bean.others[0] = cursor.getString(7);
						bean.others[1] = cursor.getString(8);
						bean.others[2] = cursor.getString(9);
						bean.others[3] = cursor.getString(10);
						bean.others[4] = cursor.getString(11);
						bean.others[5] = cursor.getString(12);
						bean.others[6] = cursor.getString(13);
						bean.others[7] = cursor.getString(14);
						bean.others[8] = cursor.getString(15);
						bean.others[9] = cursor.getString(16);

						Message message = handler.obtainMessage();
						message.what = msgLoaded;
						message.obj = bean;
						// The id rides in arg1, so the handler can set qianId together with
						// result.
						message.arg1 = id;
						message.sendToTarget();
					} else {
						// 空库
						handler.sendEmptyMessage(msgEmpty);
					}
					cursor.close();
				} else {
					handler.sendEmptyMessage(msgEmpty);
				}
			}
		}.start();
	}

	/**
	 * 摇签
	 */
	public void startShakeAnimation() {

		// The animation is loaded once and reused; with fill-after off, the jar returns to its
		// resting pose when it stops.
		if (shakeAnimation == null) {
			shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_shake);
			shakeAnimation.setFillAfter(false);
		}
		// Hiding the old stick lets showQian write fresh text, because it sets text only when the
		// view is not visible.
		if (qianText.getVisibility() == View.VISIBLE) {
			qianText.setVisibility(View.INVISIBLE);
			qianText.setText("");
		}
		jarView.startAnimation(shakeAnimation);
	}

	/**
	 * 显示签
	 */
	public void showQian() {
		qianText.clearAnimation();
		if (showAnimation == null) {
			showAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_show);
			// The listener is attached only when the animation is first created, and it fires on
			// every later show as well.
			showAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The button changes only after the float-up finishes, not when the row
					// arrives.
					handler.sendEmptyMessage(msgEnableButton);
				}
			});
		}
		if (qianText.getVisibility() != View.VISIBLE) {
			qianText.setVisibility(View.VISIBLE);
			qianText.setText(result.getXiongji());
		}
		qianText.startAnimation(showAnimation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_result:
			if (canShake) {
				drawLot();
			} else if (result != null) {
				openResult(result);
			} else {
				CommonUtils.showToast(activity, "抱歉，今天黄大仙休息。");
			}
			break;
		// Tapping the shown stick text opens the result just like the button.
		case R.id.qian:
			if (result != null) {
				openResult(result);
			} else {
				CommonUtils.showToast(activity, "抱歉，今天黄大仙休息。");
			}
			break;
		default:
			break;
		}

	}

	int qianId;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgLoaded:// 加载成功
				result = (WongTaiSinBean) msg.obj;
				qianId = msg.arg1;
				final long now = System.currentTimeMillis();
				// Example: the row arrives 400 ms after the start, so showing is delayed 1500 −
				// 400 = 1100 ms and the shake lasts 1500 ms in total; at 2000 ms it is shown at
				// once.
				if ((now - startTime) < 1500) {
					handler.sendEmptyMessageDelayed(msgShowResult, 1500 - (now - startTime));
				} else {
					handler.sendEmptyMessage(msgShowResult);
				}
				break;
			case msgEmpty:// 空库
				// canShake stays true, so the next button click tries a fresh draw.
				result = null;
				break;
			case msgShowResult:// 显示结果
				// The shake is stopped before the stick rises, so the two animations never
				// overlap.
				jarView.clearAnimation();
				showQian();
				break;
			case msgEnableButton:// 抽签显示完毕，可进行摇签按钮状态切换
				canShake = false;
				resultButton.setText("点击解签");
				break;
			}
		}
	};
}
