package cn.ralvitor.ecalendar.tools.notebook.imagelvjing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A thumbnail cell of the picture grids. It carries the width its bitmap should be scaled to
 * (the cell width), so the loader can size a thumbnail before the view is laid out.
 */
public class TuKuImageView extends ImageView {
	private int customWidth;

	public TuKuImageView(Context context) {
		super(context);
	}

	public TuKuImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCustomBitmapWidth(int width) {
		customWidth = width;
	}

	/**
	 * The width given by setCustomBitmapWidth, else the measured width.
	 */
	public int getCustomWidth() {
		return customWidth > 0 ? customWidth : getWidth();
	}
}
