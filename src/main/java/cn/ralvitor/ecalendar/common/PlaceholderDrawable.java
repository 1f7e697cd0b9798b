package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import cn.weather.cool.R;

/**
 * Stands in for a note picture that is still downloading: it draws the "loading" picture until
 * the downloaded one is put in drawable (and its bounds set), then draws that.
 */
public class PlaceholderDrawable extends Drawable {
	/** The downloaded picture, null while loading. */
	public Drawable drawable;
	private final Drawable loading;

	@SuppressWarnings("deprecation")
	public PlaceholderDrawable(Context context) {
		loading = context.getResources().getDrawable(R.drawable.note_pic_loading);
		loading.setBounds(0, 0, loading.getIntrinsicWidth(), loading.getIntrinsicHeight());
		setBounds(0, 0, loading.getIntrinsicWidth(), loading.getIntrinsicHeight());
	}

	@Override
	public void draw(Canvas canvas) {
		Drawable d = drawable != null ? drawable : loading;
		if (drawable != null) {
			d.setBounds(getBounds());
		}
		d.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		loading.setAlpha(alpha);
		if (drawable != null) {
			drawable.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		loading.setColorFilter(colorFilter);
		if (drawable != null) {
			drawable.setColorFilter(colorFilter);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
