package cn.ralvitor.ecalendar.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Builds styled text piece by piece: each append starts a new piece, and the setters style the
 * piece appended last.
 */
public class SpannableStringUtils {

	public static class Builder {
		private final SpannableStringBuilder text = new SpannableStringBuilder();
		private CharSequence piece;
		private int foregroundColor;
		private boolean hasForegroundColor;
		private ClickableSpan clickSpan;

		public Builder append(CharSequence part) {
			flush();
			piece = part;
			return this;
		}

		public Builder setForegroundColor(int color) {
			foregroundColor = color;
			hasForegroundColor = true;
			return this;
		}

		/** Makes the piece a link; the span's own updateDrawState decides its look. */
		public Builder setClickSpan(ClickableSpan span) {
			clickSpan = span;
			return this;
		}

		public SpannableStringBuilder create() {
			flush();
			return text;
		}

		private void flush() {
			if (piece == null) {
				return;
			}
			int start = text.length();
			text.append(piece);
			int end = text.length();
			if (hasForegroundColor) {
				text.setSpan(new ForegroundColorSpan(foregroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (clickSpan != null) {
				text.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			piece = null;
			hasForegroundColor = false;
			clickSpan = null;
		}
	}
}
