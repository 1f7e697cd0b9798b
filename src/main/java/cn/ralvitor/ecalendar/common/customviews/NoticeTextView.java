/*
 * On every draw, if the text is wider than the view, it is cut at a comma and "..." is added.
 * setText keeps a copy of the last text set, which is the text truncateText measures.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class NoticeTextView extends TextView {
	private String text="";
	public NoticeTextView(Context context) {
		super(context);
	}
	public NoticeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public NoticeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Keeps the longest comma prefix plus "..." that fits: for "a,b,c", if "a,b..." is too wide,
	 * "a..." is shown. With no comma, or when "a..." itself is too wide, the text becomes empty.
	 */
	private void truncateText(){
		Paint mTextPaint = getPaint();
		float textwidth = mTextPaint.measureText(text);
		if(textwidth > getWidth()){
			int first = 0;
			String tempstr="";
			while(text.indexOf(",", first) != -1){
				int index=text.indexOf(",", first);
				String candidate = text.substring(0, index)+"...";
				first=text.indexOf(",", first)+1;
				textwidth = mTextPaint.measureText(candidate);
				if(textwidth > getWidth()){
					// keep the last candidate that still fits
					setText(tempstr);
					text=tempstr;
					return;
				}
				tempstr = candidate;
			}
			setText(tempstr);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		truncateText();
		super.onDraw(canvas);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		this.text = text == null ? "" : text.toString();
	}

}
