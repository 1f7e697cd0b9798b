/*
 * Draws a filled disk in the theme color with translucent rings that grow outward from its edge,
 * driven by a background thread. start() launches animRunnable, which every 22 ms enlarges the
 * ring offsets in the shared waves list and calls postInvalidate(); onDraw then paints the disk
 * and each ring at radius plus its offset. The loop ends itself through stop() once no ring is
 * still growing, and the running flag keeps a second start() from launching another loop while one
 * is active.
 */
package cn.ralvitor.ecalendar.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class AnimationWaveViewNew extends View {
    private int themeColor;
    private int radius;
    private int maxRadius;
    private int waveGap;
    private List<WaveCircle> waves;
    private final int waveCount = 2;
    private Paint paint;
    private Thread animThread;

    public AnimationWaveViewNew(Context context) {
        super(context);
        initViews();
    }

    public AnimationWaveViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AnimationWaveViewNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Sizes are converted from dp to pixels once: maxRadius bounds the first ring's growth,
        // waveGap sets how near that bound it must get before the second ring starts, and radius
        // is the disk itself.
        maxRadius = CommonUtils.dipToPx(getContext(), 6.0f);
        waveGap = CommonUtils.dipToPx(getContext(), 2.0f);
        themeColor = Color.BLACK;
        radius = CommonUtils.dipToPx(getContext(), 47.0f);
        waves = new ArrayList<>();
        // Every wave starts at offset 0, which onDraw skips, so no ring shows before the animation
        // runs; the first gets speed 1 and alpha 127, the others speed 2 and the fainter alpha 38.
        for (int i = 0; i <= waveCount; i++) {
            WaveCircle wave;
            if (i == 0) {
                wave = new WaveCircle(0, 1, 127);
            } else {
                wave = new WaveCircle(0, 2, 38);
            }
            waves.add(wave);
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        setMinimumHeight((radius + 3 + maxRadius) * 2);
        setMinimumWidth((radius + 3 + maxRadius) * 2);

        // This thread is never started; start() always builds a fresh one, since a Thread can run
        // only once.
        animThread = new Thread(animRunnable);
    }

    volatile boolean running = false;
    boolean firstWaveActive = false;
    boolean secondWaveActive = false;

    public void start() {
        if (running) return;
        running = true;
        animThread = new Thread(animRunnable);
        animThread.start();
    }

    public void stop() {
        running = false;
        animThread = null;
    }

    private Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            while (running) {
                // Example with maxRadius 6 px and waveGap 2 px: the first ring grows 1 px per tick
                // and stops at 7 px; when it reaches 4 px the second ring is placed at 4 px and
                // grows 2 px per tick until it passes 12 px, ending at 14 px.
                if (waves.get(0).radius <= maxRadius) {
                    waves.get(0).radius += waves.get(0).speed;
                    firstWaveActive = true;
                } else {
                    firstWaveActive = false;
                }
                // the second wave starts once the first one has nearly reached its limit
                if (waves.get(0).radius >= maxRadius - waveGap) {
                    if (waves.get(1).radius <= maxRadius - waveGap) {
                        waves.get(1).radius = maxRadius - waveGap;
                    }
                    if (waves.get(1).radius <= maxRadius * 2) {
                        waves.get(1).radius += waves.get(1).speed;
                        secondWaveActive = true;
                    } else {
                        secondWaveActive = false;
                    }
                }
                try {
                    Thread.sleep(22);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Once neither ring moved this tick, stop() clears running and the loop exits;
                // postInvalidate is used because this runs off the UI thread.
                if (firstWaveActive || secondWaveActive) {
                    postInvalidate();
                } else {
                    stop();
                }
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(themeColor);

        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        for (WaveCircle wave : waves) {
            if (wave.radius == 0) continue;
            paint.setAlpha(wave.alpha);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius + wave.radius, paint);
        }

    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
        invalidate();
    }

    class WaveCircle {
        int radius;
        int speed;
        int alpha;

        public WaveCircle(int radius, int speed, int alpha) {
            this.radius = radius;
            this.speed = speed;
            this.alpha = alpha;
        }
    }
}
