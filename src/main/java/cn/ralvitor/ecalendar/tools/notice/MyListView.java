package cn.ralvitor.ecalendar.tools.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView that reports the direction of the user's drag, so the main screen can hide or show
 * its bars: 1 when the finger moves up (the list moves on to later rows), 0 when it moves down.
 * The listener hears each change of direction once.
 */
public class MyListView extends ListView {

	public interface ScrollUpDownListener {
		void onScrollUpDown(int direction);
	}

	private ScrollUpDownListener scrollUpDownListener;
	private final int touchSlop;
	private float lastY;
	private int lastDirection = -1;

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setScrollUpDownListener(ScrollUpDownListener listener) {
		this.scrollUpDownListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - lastY;
			if (Math.abs(dy) > touchSlop) {
				int direction = dy < 0 ? 1 : 0;
				lastY = ev.getY();
				if (direction != lastDirection) {
					lastDirection = direction;
					if (scrollUpDownListener != null) {
						scrollUpDownListener.onScrollUpDown(direction);
					}
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
