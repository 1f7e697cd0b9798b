package cn.ralvitor.ecalendar.tools.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Prepares a weather background picture: a mutable bitmap gets a translucent black layer so that
 * the white text drawn over it stays readable. An immutable or null bitmap is left as it is.
 */
public class WeatherBgUtils {

    /** Alpha of the dimming layer (about 20%). */
    private static final int DIM_ALPHA = 0x33;

    public static void processBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        new Canvas(bitmap).drawColor(Color.argb(DIM_ALPHA, 0, 0, 0));
    }
}
