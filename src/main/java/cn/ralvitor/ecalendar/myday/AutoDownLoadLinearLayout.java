package cn.ralvitor.ecalendar.myday;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.ralvitor.ecalendar.bean.AdBean;

import java.util.concurrent.ExecutorService;

/**
 * Frame layout that hands clicks to a ClickListener.
 */
public class AutoDownLoadLinearLayout extends FrameLayout implements
		View.OnClickListener {

	private Handler handler = new Handler();
	private ExecutorService executor = null;
	private ClickListener listener;
	private AdBean adBean = null;

	private Context context = null;

	public AutoDownLoadLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public AutoDownLoadLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public interface ClickListener {
		public void onClick();
	}

	/** Sets the listener and takes this layout's clicks, which go on to it. */
	public void setClickListener(ClickListener listener) {
		this.listener = listener;
		setOnClickListener(this);
	}

	/**
	 * Every click goes to the listener's onClick(); with no listener set, the click is dropped.
	 */
	@Override
	public void onClick(View v) {
		if (listener != null)
			listener.onClick();
	}

}
