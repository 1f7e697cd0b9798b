package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn with the app's icon font (assets/icomoon.ttf), so private-use characters such
 * as \ue608 show as icons (like, dislike, comment). Without the font file it shows as plain text.
 */
public class ETIconTextView extends TextView {
	private static Typeface iconFont;
	private static boolean fontLoaded = false;

	public ETIconTextView(Context context) {
		super(context);
		applyIconFont(context);
	}

	public ETIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyIconFont(context);
	}

	public ETIconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyIconFont(context);
	}

	private void applyIconFont(Context context) {
		synchronized (ETIconTextView.class) {
			if (!fontLoaded) {
				fontLoaded = true;
				try {
					iconFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "icomoon.ttf");
				} catch (RuntimeException e) {
					iconFont = null;
				}
			}
		}
		if (iconFont != null) {
			setTypeface(iconFont);
		}
	}
}
