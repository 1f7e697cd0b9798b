/*
 * A GridView that reports each size change to one optional listener after its own onSizeChanged
 * has run, passing the new and old width and height unchanged.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import cn.ralvitor.ecalendar.manager.CommonUtils;

class SizedGridView extends GridView {

	private OnSizeChangedListener sizeListener;

	public SizedGridView(Context context) {
		super(context);
	}

	public SizedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSizeListener(OnSizeChangedListener listener) {
		// Setting a listener replaces the previous one; null stops the reports.
		this.sizeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Without a listener the change is handled by GridView alone.
		if (sizeListener != null) {
			CommonUtils.log("sziechanged----" + w);
			sizeListener.onGridSizeChanged(w, h, oldw, oldh);
		}
	}

	public interface OnSizeChangedListener {
		void onGridSizeChanged(int w, int h, int oldw, int oldh);
	}
}
