/*
 * A clickable text span that opens WebViewActivity with the URL under the "webUrl" extra, drawn in
 * light blue with no underline. setHighlighted switches on a light-gray background at the next
 * redraw.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.ralvitor.ecalendar.WebViewActivity;

public class WebLinkSpan extends ClickableSpan implements View.OnClickListener {
	private Context context;
	private String url;
	private boolean highlighted = false;

	public WebLinkSpan(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(context, WebViewActivity.class);
		// Needed because the context may not be an Activity, and Android requires a new task when
		// starting an activity from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("webUrl", url);
		context.startActivity(intent);
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {
		if (highlighted) {
			textPaint.bgColor = Color.LTGRAY;
		} else {
			// Background colour 0 is fully transparent, so the gray clears once highlighted is set
			// back to false and the text is redrawn.
			textPaint.bgColor = 0;
		}
		textPaint.setColor(Color.rgb(92, 184, 230));
		textPaint.setUnderlineText(false);
	}

}
