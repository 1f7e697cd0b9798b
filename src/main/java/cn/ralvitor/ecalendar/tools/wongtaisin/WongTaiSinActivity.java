/*
 * Hosts a WongTaiSinView and calls its drawLot when the phone is shaken. The accelerometer
 * listener is registered in onResume and removed in onPause, so shakes count only while the
 * activity is in the foreground. A return from request code 2000 resets the view.
 */
package cn.ralvitor.ecalendar.tools.wongtaisin;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class WongTaiSinActivity extends EFragmentActivity
  implements View.OnClickListener
{
  private Button backButton;
  private LinearLayout layout;
  /**
   * Time of the last processed sensor sample, not of the last shake; it throttles how often
   * samples are examined.
   */
  private long lastShakeTime;
  /**
   * Previous acceleration reading on each axis, used to measure the change between processed
   * samples.
   */
  private float lastX;
  private float lastY;
  private float lastZ;
  private SensorManager sensorManager;
  private SensorEventListener shakeListener = new SensorEventListener()
  {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
      long currentTime = System.currentTimeMillis();
      long timeInterval = currentTime - WongTaiSinActivity.this.lastShakeTime;
      // Samples within 80 ms of the last processed one are dropped, leaving at most about twelve
      // per second.
      if (timeInterval < 80L)
        return;
      WongTaiSinActivity.this.lastShakeTime = currentTime;
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];
      float deltaX = x - WongTaiSinActivity.this.lastX;
      float deltaY = y - WongTaiSinActivity.this.lastY;
      float deltaZ = z - WongTaiSinActivity.this.lastZ;
      WongTaiSinActivity.this.lastX = x;
      WongTaiSinActivity.this.lastY = y;
      WongTaiSinActivity.this.lastZ = z;
      // A fast enough change in acceleration counts as a shake
      if (Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000.0D < 1000.0D)
        return;
      if (WongTaiSinActivity.this.wongTaiSinView == null)
        return;
      WongTaiSinActivity.this.wongTaiSinView.drawLot();
    }
  };
  private Sensor sensor;
  private WongTaiSinView wongTaiSinView;

  private void initLayout()
  {
    this.layout = ((LinearLayout)findViewById(R.id.layout_wongtaisin));
    this.wongTaiSinView = new WongTaiSinView(this);
    this.layout.addView(this.wongTaiSinView.getView());
    this.backButton = ((Button)findViewById(R.id.btn_back));
    this.backButton.setOnClickListener(this);
    applyTheme(this.layout);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 2000 resets the view; other results are ignored here.
    if ((requestCode == 2000) && (this.wongTaiSinView != null))
      this.wongTaiSinView.reset();
  }

  @Override
  public void onClick(View v)
  {
    if (v.getId() != R.id.btn_back)
      return;
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Measures and logs how long layout inflation and initLayout take.
    long beginTime = System.currentTimeMillis();
    setContentView(R.layout.activity_wongtaisin);
    initLayout();
    CommonUtils.log("WongTaiSinActivity onCreate COST: " + (System.currentTimeMillis() - beginTime));
  }

  @Override
  protected void onPause()
  {
    // Unregistering here stops sensor callbacks while paused; onResume registers the listener
    // again.
    if ((this.sensorManager != null) && (this.shakeListener != null))
      this.sensorManager.unregisterListener(this.shakeListener);
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    // The sensor manager and accelerometer are fetched afresh on each resume, then registered at
    // normal delay.
    this.sensorManager = ((SensorManager)getSystemService(SENSOR_SERVICE));
    this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    this.sensorManager.registerListener(this.shakeListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
    super.onResume();
  }
}
