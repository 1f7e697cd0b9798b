/*
 * Shows a compass dial that turns with the device heading from the orientation sensor. onCreate
 * sizes a CompassView and a pointer image, both centred. The listener is registered in onResume
 * and removed in onPause, so readings arrive only while the screen is in front. Each reading
 * becomes a target angle, and currentDegree moves toward it by a small eased step that is passed
 * to setCompassRotation.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

public class CompassActivity extends EFragmentActivity implements SensorEventListener {
	
	private SensorManager sensorManager;	//系统传感器管理器
	private AccelerateInterpolator interpolator;	//指南针旋转的插值
	private final float rotationStep = 1.0f;
	
	private ImageButton backButton;	//返回键
	private RelativeLayout compassLayout;	//整个指南针布局
	private CompassView compassView;	//指南针布局，自定义
	private float currentDegree = 0f;	//当前所朝的角度
	
	/**
	 * Maps any angle above -720 into [0, 360): -0.16 gives 719.84 % 360 = 359.84, and 370 gives
	 * 10.
	 */
	private float normalizeAngle(float degree) {
		return (degree + 720) % 360;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compass);
		applyTheme((RelativeLayout) findViewById(R.id.compass_root));
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();	//Activity的终结
			}
		});
		compassLayout = (RelativeLayout) findViewById(R.id.compass);

		// The dial is a square 5/6 of the screen width and the pointer 4/5 of that; a
		// 1080-pixel-wide screen gives 900 and 720 pixels.
		int w = getResources().getDisplayMetrics().widthPixels * 5 / 6;
		int h = w;
		compassView = new CompassView(this, w, h);
		compassView.setData(getIntent().getStringArrayExtra("zhushen"));	//设置信息数据
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		compassLayout.addView(compassView, params);
		ImageView pointCompass = new ImageView(this);
		pointCompass.setImageResource(R.drawable.compass_pointer);	//添加指针指南针
		pointCompass.setScaleType(ImageView.ScaleType.FIT_CENTER);	//按比例居中显示
		w = w * 4 / 5;
		h = w;
		params = new RelativeLayout.LayoutParams(w, h);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		compassLayout.addView(pointCompass, params);
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		interpolator = new AccelerateInterpolator();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		compassView.releaseBitmap();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//取消传感器监听
		sensorManager.unregisterListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//使用系统方向传感器注册传感器监听
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {//所在角度变化时，进行界面更新
		// values[0] of the orientation sensor is the azimuth in degrees; negating it turns the
		// dial against the device's rotation.
		float degree = -Math.round(event.values[0]);
		if(currentDegree != degree){		//四舍五入后的读数有变化，抹平360之间的差异
			// Shifts the target by 360 when it is more than half a turn away, so the dial takes
			// the short way: a current angle of 10 and a reading of 355 give -355, which is
			// shifted to 5.
			if(degree - currentDegree > 180)
				degree -= 360;
			else if(degree - currentDegree < -180)
				degree += 360;
			// In that example the difference is -5, which is clamped to -1 and scaled by
			// AccelerateInterpolator with its default t*t curve: 0.4 gives 0.16 when the target is
			// over 1 degree away, and 0.3 gives 0.09 otherwise. The new angle is 10 - 0.16 = 9.84,
			// so each reading moves the dial at most 0.16 degrees.
			float diffDegree = degree - currentDegree;		//差值，绝对值表示度数
			if(Math.abs(diffDegree) > 1)				//如果差距大于1度，就限制为1度
				diffDegree = diffDegree > 0 ? 1 : -1;	
			//按插值因子逐步接近目标角度
			degree = currentDegree + diffDegree * interpolator.getInterpolation(Math.abs(degree - currentDegree) > 1 ? 0.4f : 0.3f);
			degree = normalizeAngle(degree);//改变角度后，将角度值重新限制在360度以内，进行更新
			compassView.setCompassRotation(degree);
			// currentDegree keeps the normalized angle, so the next reading's unwrapping compares
			// against a value in [0, 360).
			currentDegree = degree;//最后更新当前朝向角度
		}
	}

}
