/*
 * An ImageView that reacts to a device shake by vibrating, playing the shake animation and
 * notifying an OnShakeListener. startListening creates a ShakeDetector, which registers on the
 * accelerometer at once, and connects it to callback. On a shake, callback unregisters the
 * detector and re-registers it 500 ms later unless pauseShake was called, which sets paused and
 * unregisters. startListening must run before shakes can be detected, since vibrator and
 * shakeDetector are set there.
 */
package cn.ralvitor.ecalendar.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.weather.cool.R;

public class ShakeView extends ImageView {

    private ShakeDetector shakeDetector;
    private OnShakeListener shakeListener;

    public interface OnShakeListener {
        void onShake();
    }

    public ShakeView(Context context) {
        super(context);
        this.context = context;
    }

    public ShakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ShakeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    Context context;
    Vibrator vibrator;
    boolean paused = false;

    public void pauseShake() {
        paused = true;
        if (shakeDetector != null) {
            shakeDetector.unregister();
        }
    }

    public void startListening(Vibrator vibrator) {
        paused = false;
        shakeDetector = new ShakeDetector(context);
        this.vibrator = vibrator;
        shakeDetector.setCallback(callback);
    }

    public void setOnShakeListener(final OnShakeListener shakeListener) {
        this.shakeListener = shakeListener;
    }

    private interface ShakeCallback {
        void onShaken();
    }

    /**
     * The detector is unregistered first so one shake cannot fire repeatedly while the vibration
     * and animation run.
     */
    ShakeCallback callback = new ShakeCallback() {
        @Override
        public void onShaken() {
            shakeDetector.unregister();
            vibrator.vibrate(new long[]{0, 200, 500, 200}, -1);
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            ShakeView.this.startAnimation(shake);
            if (null != shakeListener) {
                shakeListener.onShake();
            }
            // After 500 ms the vibration is cancelled. Listening resumes only if pauseShake was
            // not called in the meantime.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    vibrator.cancel();
                    if (!paused) {
                        shakeDetector.register();
                        paused = false;
                    }
                }

            }, 500);
        }
    };

    public class ShakeDetector implements SensorEventListener {
        private SensorManager sensorManager;
        private Sensor sensor;
        private float lastX;
        private float lastY;
        private float lastZ;
        private long lastTime;
        private ShakeCallback callback;
        private Context context;

        public ShakeDetector(Context context) {
            this.context = context;
            register();
        }

        /**
         * Looks up the sensor manager on every call; if no accelerometer is available, nothing is
         * registered and onSensorChanged never runs.
         */
        public void register() {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }

            if (sensor != null)
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }

        public void setCallback(ShakeCallback callback) {
            this.callback = callback;
        }

        public void unregister() {
            sensorManager.unregisterListener(this);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            long currentTime = System.currentTimeMillis();
            long timeInterval = currentTime - lastTime;
            // Samples closer than 70 ms to the previous one are skipped, and they do not update
            // the stored reading.
            if (timeInterval < 70) {
                return;
            }
            lastTime = currentTime;
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;

            lastX = x;
            lastY = y;
            lastZ = z;

            // Magnitude of the change since the last kept sample, per millisecond, times 10000.
            // For example, a change of 14 over 70 ms gives 14 / 70 * 10000 = 2000, which reaches
            // the threshold. On the first event lastTime is 0, so the interval is huge and delta
            // stays near zero.
            double delta = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000.0;
            if (delta >= 2000.0) {
                callback.onShaken();
            }
        }
    }
}
