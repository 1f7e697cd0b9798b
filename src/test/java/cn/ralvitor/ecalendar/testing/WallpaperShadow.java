package cn.ralvitor.ecalendar.testing;

import android.app.WallpaperManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's wallpaper for the widget configure screens. Robolectric 4.18.1's own wallpaper shadow names
 * android.app.wallpaper.WallpaperDescription, which the API 35 classes lack, so WallpaperManager can't
 * load with it; robolectric.properties puts this one in its place: a plain white wallpaper.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {

    @Implementation
    protected Drawable getDrawable() {
        return new ColorDrawable(Color.WHITE);
    }
}
